/*
 * Seeds the saved-places file in app storage with two valid lines and one broken line, then checks
 * the list that is shown. It then deletes a place after confirmation, checks the rewritten file,
 * and checks that picking a row returns the place as the activity result.
 */
package com.example.rainer.sunlocator.MainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PositionListActivityTest {

    @Test
    public void deletingAfterConfirmationRewritesTheFileAndAPickReturnsThePlace() throws Exception {
        // Mode 0 is MODE_PRIVATE and replaces earlier content; each line is name;lat;long.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("SunLocatorPositionList", 0)) {
            out.write("Bern;46.948;7.4474\nbroken line\nAthens;37.9838;23.7275\n".getBytes());
        }
        PositionListActivity activity = Robolectric.buildActivity(PositionListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.positionList);
        // Makes the shadow list build its rows, so getChildAt works without a layout pass.
        shadowOf(list).populateItems();
        // The broken line yields no row, leaving two.
        assertEquals(2, list.getCount());

        list.getChildAt(0).findViewById(R.id.delButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the delete, the file write and the list refresh run before the file is read.
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(activity.getFilesDir(), "SunLocatorPositionList");
        // The file is rewritten from the remaining entries only, so the broken line is gone too.
        assertEquals("Athens;37.9838;23.7275\n", new String(Files.readAllBytes(file.toPath())));

        // Rows are built again because the first one was removed.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.pos_name).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Athens", result.getStringExtra("name"));
        assertEquals(23.7275, result.getDoubleExtra("long", 0), 1e-9);
    }
}
