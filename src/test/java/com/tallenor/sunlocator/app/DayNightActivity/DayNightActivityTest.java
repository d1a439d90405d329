/*
 * Drives the day/night screen for a fixed instant, 2020-06-21 12:00 UTC at 47° N, 8° E. It checks
 * the time label, the day/night map drawn in the background, the play, choice and reset buttons, a
 * time picker kept through recreation, and the time seek bar. Every test goes through launch,
 * which keeps the start time and the controller in fields for later comparison and recreation. Map
 * checks use waitForMap, which pumps the main looper until the background drawing has been
 * delivered.
 */
package com.tallenor.sunlocator.app.DayNightActivity;

import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import io.getstream.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DayNightActivityTest {

    /**
     * Exact ARGB values expected for full day and full night; twilight pixels must match neither.
     */
    private static final int DAY_COLOR = 0xff4f9fd8;
    private static final int NIGHT_COLOR = 0xff0b1a3a;

    private GregorianCalendar start;
    private ActivityController<DayNightActivity> controller;

    private DayNightActivity launch() {
        start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, including seconds and milliseconds, so the start millis
        // compare exactly with the settings' calendar.
        start.clear();
        start.set(2020, Calendar.JUNE, 21, 12, 0);
        // A clone is passed, so nothing the activity does to its calendar can alter start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DayNightActivity.class)
                .putExtra("date", (GregorianCalendar) start.clone())
                .putExtra("latitude", 47.0)
                .putExtra("longitude", 8.0)
                .putExtra("altitude", 400.0);
        controller = Robolectric.buildActivity(DayNightActivity.class, intent).setup();
        return controller.get();
    }

    private static Bitmap waitForMap(DayNightActivity activity) throws InterruptedException {
        PhotoView image = activity.findViewById(R.id.daynightimage);
        // Polls at most 200 × 20 ms = 4 s, idling the main looper each round so results posted by
        // the background drawing are delivered; it stops once loading is false and a drawable is
        // set.
        for (int i = 0; i < 200 && (activity.loading || image.getDrawable() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the map was still not delivered when the polling ran out.
        assertNotNull(image.getDrawable());
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static int pixelAt(Bitmap map, double latitude, double longitude) {
        // Equirectangular lookup: longitude −180..180 spans the width and latitude 90..−90 the
        // height; on a 360 × 180 bitmap, 23.4° N 0.4° E gives x = (180.4 / 360) × 360 = 180 and y
        // = (66.6 / 180) × 180 = 66.
        int x = (int) ((longitude + 180) / 360 * map.getWidth());
        int y = (int) ((90 - latitude) / 180 * map.getHeight());
        return map.getPixel(x, y);
    }

    @Test
    public void showsTheTimeAndADayNightMapForTheInstant() throws Exception {
        DayNightActivity activity = launch();
        String label = ((TextView) activity.findViewById(R.id.timeView)).getText().toString();
        assertTrue(label, label.startsWith("21-Jun-2020 12:00\n"));

        Bitmap map = waitForMap(activity);
        // the sun stands over 23.4° N, 0.4° E at June solstice noon UTC
        assertEquals(DAY_COLOR, pixelAt(map, 23.4, 0.4));
        // The antipode of the subsolar point, which must be night.
        assertEquals(NIGHT_COLOR, pixelAt(map, -23.4, -179.6));
        // twilight between the two near the terminator is neither
        int edge = pixelAt(map, 0, 90 + 0.4 + 5);
        assertNotEquals(DAY_COLOR, edge);
        assertNotEquals(NIGHT_COLOR, edge);
    }

    @Test
    public void playModeAndResetMoveTheTime() throws Exception {
        DayNightActivity activity = launch();
        SolarSettings settings = activity.solarSettings;

        activity.findViewById(R.id.buttonPlay).performClick();
        activity.findViewById(R.id.buttonPlay).performClick();
        // In the default mode each play press advances the shared SolarSettings calendar by one
        // minute, 60000 ms.
        assertEquals(start.getTimeInMillis() + 2 * 60000, settings.getCalendar().getTimeInMillis());

        activity.findViewById(R.id.buttonChoice).performClick();
        assertEquals(SolarSettings.DisplayMode.DayOfYear, settings.getDisplayMode());
        activity.findViewById(R.id.buttonPlay).performClick();
        activity.findViewById(R.id.buttonPlay).performClick();
        // 21 June 2020 is day 173 of a leap year (31 + 29 + 31 + 30 + 31 + 21); in day-of-year
        // mode the expected day after the two presses is one later.
        assertEquals(173 + 1, settings.getCalendar().get(Calendar.DAY_OF_YEAR));

        activity.findViewById(R.id.buttonReset).performClick();
        // Reset returns to the instant passed in the intent, not to the current clock.
        assertEquals(start.getTimeInMillis(), settings.getCalendar().getTimeInMillis());
        String label = ((TextView) activity.findViewById(R.id.timeView)).getText().toString();
        assertTrue(label, label.startsWith("21-Jun-2020 12:00\n"));
        waitForMap(activity);
    }

    @Test
    public void aTimePickerKeptOverARotationSetsTheTime() throws Exception {
        // The Set button shows a DialogFragment tagged "timePicker"; idling runs its transaction
        // before the activity is recreated as on a rotation.
        launch().findViewById(R.id.buttonSet).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DayNightActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment manager restores the picker into the new activity, so confirming it must
        // update that activity's solarSettings.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("timePicker");
        TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
        dialog.updateTime(18, 30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(18, activity.solarSettings.getCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, activity.solarSettings.getCalendar().get(Calendar.MINUTE));
        waitForMap(activity);
    }

    @Test
    public void aUserDragWritesTheTimeBackButCodeDoesNot() throws Exception {
        DayNightActivity activity = launch();
        SolarSettings settings = activity.solarSettings;
        SeekBar bar = activity.findViewById(R.id.sunSeekBar);

        // A change made in code must not write back, so the calendar keeps the start instant.
        bar.setProgress(0);
        assertEquals(start.getTimeInMillis(), settings.getCalendar().getTimeInMillis());

        // a key press is a user's change, like a drag
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The expected time comes from the bar's position: progress p maps to round(p / 10000 ×
        // 1439) minutes after midnight; for example, p = 5000 gives 720, which is 12:00.
        int minute = Math.round(bar.getProgress() / 10000f * 1439);
        assertEquals(minute / 60, settings.getCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals(minute % 60, settings.getCalendar().get(Calendar.MINUTE));
        String label = ((TextView) activity.findViewById(R.id.timeView)).getText().toString();
        // The label must show the same date with the new hour and minute.
        assertTrue(label, label.startsWith(String.format("21-Jun-2020 %02d:%02d", minute / 60, minute % 60)));
        waitForMap(activity);
    }
}
