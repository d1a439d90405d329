// Stand-in for the Places SDK (it needs the Google Play services host; see README.md): only the members the app calls.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Place {
    public enum Field { NAME, LAT_LNG, VIEWPORT }

    private final String name;
    private final LatLng latLng;
    private final LatLngBounds viewport;

    public Place(String name, LatLng latLng, LatLngBounds viewport) {
        this.name = name;
        this.latLng = latLng;
        this.viewport = viewport;
    }

    public String getName() { return name; }
    public LatLng getLatLng() { return latLng; }
    public LatLngBounds getViewport() { return viewport; }
}
