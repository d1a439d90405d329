// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((map, c) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((map, c) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((map, c) -> position);
    }

    /** Centres the bounds and zooms in as far as they still fit the view, less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before layout the view has no size, so this gives a zoom of 0 or NaN, where the Maps SDK
        // throws IllegalStateException.
        return new CameraUpdate((map, c) -> {
            double[] sw = Projection.toWorld(bounds.southwest, 0);
            double[] ne = Projection.toWorld(bounds.northeast, 0);
            double width = Math.abs(ne[0] - sw[0]), height = Math.abs(sw[1] - ne[1]);
            double zoomX = Math.log((map.viewWidth() - 2 * padding) / (width * map.density())) / Math.log(2);
            double zoomY = Math.log((map.viewHeight() - 2 * padding) / (height * map.density())) / Math.log(2);
            float zoom = (float) Math.max(0, Math.min(21, Math.min(zoomX, zoomY)));
            return new CameraPosition(bounds.getCenter(), zoom, 0, 0);
        });
    }
}
