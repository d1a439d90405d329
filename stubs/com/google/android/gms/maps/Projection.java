// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
// Web-Mercator around the camera target at its zoom and bearing; tilt is not shown.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double[] center = toWorld(camera.target, camera.zoom);
        double scale = map.density();
        double dx = (point.x - map.centerX()) / scale;
        double dy = (point.y - map.centerY()) / scale;
        double bearing = Math.toRadians(camera.bearing);
        double x = center[0] + dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double y = center[1] + dx * Math.sin(bearing) + dy * Math.cos(bearing);
        double world = 256 * Math.pow(2, camera.zoom);
        double longitude = ((x / world * 360 - 180) % 360 + 540) % 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(latitude, longitude);
    }

    /** World coordinates (256 units at zoom 0) of a position. */
    static double[] toWorld(LatLng position, double zoom) {
        double world = 256 * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(position.latitude));
        return new double[]{
                (position.longitude + 180) / 360 * world,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world};
    }
}
