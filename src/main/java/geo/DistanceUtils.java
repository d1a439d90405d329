/*
 * Haversine distance on a sphere; one degree along the equator comes to about 111195 m.
 */
package geo;

import com.google.android.gms.maps.model.LatLng;

/** Great-circle distances on a spherical earth. */
public class DistanceUtils {

    private static final double EARTH_RADIUS = 6371008.8;

    /** Distance in metres (haversine). */
    public static double distance(LatLng from, LatLng to) {
        double dLat = Math.toRadians(to.latitude - from.latitude);
        double dLon = Math.toRadians(to.longitude - from.longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from.latitude))
                * Math.cos(Math.toRadians(to.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        // Rounding can push sqrt(a) just above 1 for near-antipodal points, and asin would then
        // return NaN; the clamp keeps it at 1.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
