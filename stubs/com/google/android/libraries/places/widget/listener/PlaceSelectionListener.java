// Stand-in for the Places SDK (it needs the Google Play services host; see README.md): only the members the app calls.
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);
    void onError(Status status);
}
