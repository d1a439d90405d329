/*
 * Tests the saved-places list screen against a position file written before the activity starts:
 * rows come out sorted with unreadable lines dropped, a tap returns the place to the caller, and a
 * confirmed delete rewrites the file. With no file, the screen shows a toast and falls back to
 * example rows. Each test first writes the file, then builds the activity with setup(), then
 * forces the rows into existence through shownList before reading them.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PositionListActivityTest {

    /**
     * Writes the file the activity reads at start, replacing any earlier contents, since mode 0 is
     * private overwrite. It must run before the activity is built.
     */
    private static void savedList(String contents) throws Exception {
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("SunLocatorPositionList", 0)) {
            out.write(contents.getBytes());
        }
    }

    private static ListView shownList(Activity activity) {
        ListView list = activity.findViewById(R.id.positionList);
        // Without populateItems the list has no child views under Robolectric, and getChildAt
        // would return null.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Reads the name column of a row that populateItems has already created.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.pos_name)).getText().toString();
    }

    @Test
    public void showsTheSavedPlacesSortedAndReturnsThePickedOne() throws Exception {
        // The middle line has no separators, so only two rows are expected. "Athens" sorts ahead
        // of "zurich" although it comes later in the file.
        savedList("zurich;47.3769;8.5417\nbroken line\nAthens;37.9838;23.7275\n");
        PositionListActivity activity = Robolectric.buildActivity(PositionListActivity.class).setup().get();
        ListView list = shownList(activity);

        assertEquals(2, list.getCount());
        assertEquals("Athens", name(list, 0));
        assertEquals("zurich", name(list, 1));

        // Any column of a row picks it; here the latitude cell of the second sorted row, zurich.
        list.getChildAt(1).findViewById(R.id.pos_lat).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("zurich", result.getStringExtra("name"));
        assertEquals(47.3769, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(8.5417, result.getDoubleExtra("long", 0), 1e-9);
    }

    @Test
    public void deleteAfterConfirmationRewritesTheFile() throws Exception {
        savedList("Bern;46.948;7.4474\nAthens;37.9838;23.7275\n");
        PositionListActivity activity = Robolectric.buildActivity(PositionListActivity.class).setup().get();
        ListView list = shownList(activity);

        // After sorting, row 0 is Athens, so deleting it leaves only the Bern line in the file.
        list.getChildAt(0).findViewById(R.id.delButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's positive button posted to the main looper before the file is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(activity.getFilesDir(), "SunLocatorPositionList");
        assertEquals("Bern;46.948;7.4474\n", new String(Files.readAllBytes(file.toPath())));
        // Repopulating shows that the list itself dropped the row, not just the file.
        assertEquals(1, shownList(activity).getCount());
    }

    @Test
    public void withoutASavedListItSaysSoAndShowsExamples() {
        // No file is written in this test, so the activity starts without a saved list.
        PositionListActivity activity = Robolectric.buildActivity(PositionListActivity.class).setup().get();
        assertEquals(activity.getString(R.string.PositionListEmpty), ShadowToast.getTextOfLatestToast());
        // The fallback shows three example places.
        assertEquals(3, shownList(activity).getCount());
    }
}
