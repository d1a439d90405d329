// Stand-in for the Places SDK (it needs the Google Play services host; see README.md): only the members the app calls.
// A search field: the typed text is looked up with android.location.Geocoder, away from the main
// thread, and the first address found is handed to the listener as a Place (without a viewport).
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private static final int NOT_FOUND = 9011;
    private static final int NETWORK_ERROR = 7;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PlaceSelectionListener listener;
    private Geocoder geocoder;

    /**
     * The fields are ignored and every Place gets a name and a position, while the Places SDK
     * fills only the fields that were asked for.
     */
    public void setPlaceFields(List<Place.Field> fields) {}

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        geocoder = new Geocoder(inflater.getContext());
        SearchView search = new SearchView(inflater.getContext());
        search.setIconifiedByDefault(false);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                find(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing is suggested while the user types and only a submitted query is looked
                // up, while the Places widget lists predictions as the user types.
                return false;
            }
        });
        return search;
    }

    private void find(String query) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> found) {
                    main.post(() -> deliver(query, found));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> listener.onError(new Status(NETWORK_ERROR, message)));
                }
            });
            return;
        }
        new Thread(() -> {
            try {
                List<Address> found = geocoder.getFromLocationName(query, 1);
                main.post(() -> deliver(query, found));
            } catch (IOException e) {
                main.post(() -> listener.onError(new Status(NETWORK_ERROR, e.getMessage())));
            }
        }).start();
    }

    private void deliver(String query, List<Address> found) {
        if (found == null || found.isEmpty()) {
            listener.onError(new Status(NOT_FOUND, query));
            return;
        }
        Address address = found.get(0);
        String name = address.getFeatureName() != null ? address.getFeatureName() : query;
        listener.onPlaceSelected(new Place(name, new LatLng(address.getLatitude(), address.getLongitude()), null));
    }
}
