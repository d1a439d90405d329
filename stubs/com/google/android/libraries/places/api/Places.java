// Stand-in for the Places SDK (it needs the Google Play services host; see README.md): only the members the app calls.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static boolean initialized;

    /**
     * Both arguments are ignored, while the Places SDK uses the key for its requests.
     */
    public static void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
