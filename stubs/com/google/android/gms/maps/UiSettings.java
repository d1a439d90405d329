// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
// The settings are only kept: the plain map view has no gestures or controls.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * These start false, while the Maps SDK enables the compass, level picker, toolbar and
     * my-location button by default.
     */
    boolean compass, indoorLevelPicker, mapToolbar, myLocationButton;
    boolean rotateGestures = true, scrollGestures = true, tiltGestures = true, zoomControls;

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public void setIndoorLevelPickerEnabled(boolean enabled) { indoorLevelPicker = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
}
