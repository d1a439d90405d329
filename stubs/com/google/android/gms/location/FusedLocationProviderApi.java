// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
// The old location API: updates go through a FusedLocationProviderClient to Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public final class FusedLocationProviderApi {

    private final HashMap<LocationListener, Runnable> removers = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Reads only the GPS provider's last fix and never checks that the client is connected,
     * whereas Play services fuses several sources and requires a connected client.
     */
    @SuppressLint("MissingPermission")
    public Location getLastLocation(GoogleApiClient apiClient) {
        LocationManager locationManager = (LocationManager) apiClient.getContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient apiClient, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(apiClient, listener);
        FusedLocationProviderClient client = new FusedLocationProviderClient(apiClient.getContext());
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                listener.onLocationChanged(result.getLastLocation());
            }
        };
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
        removers.put(listener, () -> client.removeLocationUpdates(callback));
    }

    public void removeLocationUpdates(GoogleApiClient apiClient, LocationListener listener) {
        Runnable remover = removers.remove(listener);
        if (remover != null)
            remover.run();
    }
}
