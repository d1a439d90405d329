/*
 * Reads the application's manifest meta-data and returns the string stored under a key, falling
 * back to the caller's default.
 */
package com.tallenor.sunlocator.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The web services the app asks, set by manifest meta-data (README.md). */
public class ServerSettings {

    /** The address under the meta-data key, or the fallback when the manifest has none. */
    public static String get(Context context, String key, String fallback) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // A missing key gives fallback through getString's default, and a failed package
            // lookup falls through to the final return.
            if (meta != null)
                return meta.getString(key, fallback);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return fallback;
    }
}
