// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
// A plain view stands for the map; getMapAsync answers from the main thread once the view is laid out.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xe8, 0xf0, 0xd8));
        map = new GoogleMap(view);
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // If onCreateView has not run yet, the callback is dropped and never called, while the
            // Maps SDK keeps it until the map is ready.
            if (map == null) return;
            View view = getView();
            if (view.isLaidOut()) callback.onMapReady(map);
            else view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    callback.onMapReady(map);
                }
            });
        });
    }
}
