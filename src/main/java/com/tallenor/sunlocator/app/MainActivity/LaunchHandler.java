/*
 * Keeps one boolean in the private "launch" preferences: the first call finds it unset, stores
 * true and starts HelpActivity, and every later call returns at once.
 */
package com.tallenor.sunlocator.app.MainActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tallenor.sunlocator.app.HelpActivity.HelpActivity;

/** Runs at the end of the main screen's start: the very first launch opens the help slides. */
public class LaunchHandler {

    public static void onLaunch(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("launch", Context.MODE_PRIVATE);
        if (preferences.getBoolean("launched", false))
            return;
        // The flag is stored before the help starts, so leaving the help early does not bring it
        // back.
        preferences.edit().putBoolean("launched", true).apply();
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }
}
