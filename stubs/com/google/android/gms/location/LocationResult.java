// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    /**
     * Holds one location, where Play services keeps a list.
     */
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
