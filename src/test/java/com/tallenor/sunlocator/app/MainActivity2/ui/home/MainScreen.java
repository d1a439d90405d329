/*
 * Test helper that starts the main activity with an optional saved position line and reads its
 * state back. It gives access to the shared SettingsViewModel, the home fragment, text views, and
 * the latest snackbar. Before each start it resets the snackbar manager's static instance so
 * snackbars left over from earlier tests cannot block new ones. Callers drive the main looper with
 * idle(), or with settle() when background threads must post first.
 */
package com.tallenor.sunlocator.app.MainActivity2.ui.home;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.snackbar.Snackbar;
import com.tallenor.sunlocator.app.MainActivity2.MainActivity2;
import com.tallenor.sunlocator.app.SettingsViewModel;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Starts the main screen and reads what it shows. */
public class MainScreen {

    /**
     * Kept so tests can move the activity through later lifecycle steps, such as pause, stop and
     * destroy.
     */
    public final ActivityController<MainActivity2> controller;
    public final MainActivity2 activity;

    /** Starts it with this line in the private position file (none when null). */
    public MainScreen(String positionLine) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (positionLine != null)
            try (FileOutputStream out = app.openFileOutput("SunLocatorCurrentPositionList", 0)) {
                out.write((positionLine + "\n").getBytes());
            }
        // snackbars queue behind those an earlier test left showing, whose time never runs out
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs only what is already queued on the main looper; it does not wait for background
     * threads.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the background tasks have posted their results. */
    public static void settle() throws InterruptedException {
        // Gives background work about 40 × 25 ms = 1 s, running the main looper after each step so
        // posted results are applied.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            idle();
        }
    }

    public SettingsViewModel model() {
        // Scoped to the activity, so each call returns the same instance for this screen.
        return new ViewModelProvider(activity).get(SettingsViewModel.class);
    }

    public SolarSettings settings() {
        return model().getSettingsData().getValue();
    }

    public HomeFragment home() {
        // The home fragment must be the first child of the nav host, so this only works while home
        // is the shown destination.
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the snackbar shown last, or null. */
    public String snackbar() throws ReflectiveOperationException {
        return snackbar(activity.getWindow().getDecorView());
    }

    /**
     * The text of the snackbar shown under root, or null. Once read, the snackbar is taken away,
     * so the next one shows at once: queued behind it, the manager would hold that one only
     * weakly, and a garbage collection could drop it unshown.
     */
    public static String snackbar(View root) throws ReflectiveOperationException {
        idle();
        View text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        // No snackbar text view under root means none is shown.
        if (text == null) return null;
        View bar = text;
        while (!(bar instanceof Snackbar.SnackbarLayout)) bar = (View) bar.getParent();
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        ((ViewGroup) bar.getParent()).removeView(bar);
        return ((TextView) text).getText().toString();
    }
}
