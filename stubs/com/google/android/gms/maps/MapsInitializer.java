// Stand-in for Google Play services (its host can't run here; see README.md): only the members the app calls.
// The renderer asked for is the one reported.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    public static int initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        callback.onMapsSdkInitialized(renderer);
        // This always returns 0, success, while the Maps SDK can return an error code.
        return 0;
    }
}
