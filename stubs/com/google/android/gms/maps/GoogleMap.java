// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
// The camera is kept in Java over a plain view: moving it applies the update at once and tells the
// listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildings = true;
    private int paddingBottom, paddingTop, paddingLeft, paddingRight;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveListener moveListener;
    private OnCameraMoveStartedListener moveStartedListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() { return camera; }
    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return new Projection(this); }

    public void moveCamera(CameraUpdate update) {
        camera = update.change.apply(this, camera);
        if (moveStartedListener != null) moveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        if (moveListener != null) moveListener.onCameraMove();
        if (idleListener != null) idleListener.onCameraIdle();
    }

    /**
     * There is no animation here: the camera jumps at once and all three listeners fire before
     * this returns, while the Maps SDK moves the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The type and the buildings flag are only stored and the plain view looks the same, while the
     * Maps SDK changes what the map shows.
     */
    public void setMapType(int type) { mapType = type; }
    public void setBuildingsEnabled(boolean enabled) { buildings = enabled; }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { moveListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListener = listener; }

    int viewWidth() { return view.getWidth() - paddingLeft - paddingRight; }
    int viewHeight() { return view.getHeight() - paddingTop - paddingBottom; }
    float centerX() { return paddingLeft + viewWidth() / 2f; }
    float centerY() { return paddingTop + viewHeight() / 2f; }
    float density() { return view.getResources().getDisplayMetrics().density; }
}
