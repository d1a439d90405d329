/*
 * Checks UpgradeActivity's two buttons under Robolectric: Later finishes the screen, and Upgrade
 * opens a view of the app's listing. Which scheme the package manager reports a handler for
 * decides the result: with only an https handler the web listing is started, and with a market
 * handler the store app is started. With checkActivities(true), Robolectric throws
 * ActivityNotFoundException for an intent that no registered activity handles, which is how the
 * lack of a store app shows.
 */
package com.tallenor.sunlocator.app;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    @Test
    public void laterClosesTheScreen() {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        activity.findViewById(R.id.buttonLater).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeFallsBackToTheWebListingWithoutAStoreApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        canHandle(app, "https");

        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        activity.findViewById(R.id.buttonUpgrade).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("https", started.getData().getScheme());
        // The web listing names the package in its id query parameter.
        assertEquals("com.tallenor.sunlocator.pro", started.getData().getQueryParameter("id"));
        // Upgrade also finishes the screen after it starts the listing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeOpensTheStoreApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        canHandle(app, "market");

        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        activity.findViewById(R.id.buttonUpgrade).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("market", started.getData().getScheme());
    }

    /**
     * Registers one fake activity whose filter accepts VIEW intents in the default category for a
     * single URI scheme. The default category is needed because implicit intents are resolved for
     * startActivity as if they carried it.
     */
    private static void canHandle(Application app, String scheme) {
        ComponentName store = new ComponentName("store", "store.Listing");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The component has to be added before a filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }
}
