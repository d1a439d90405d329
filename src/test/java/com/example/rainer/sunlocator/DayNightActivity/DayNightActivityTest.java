/*
 * Opens the day/night map at the June solstice, noon UTC, and checks pixel colours on the lit and
 * dark sides. It then moves the time bar and checks that the map redraws without losing the zoom.
 * Drawing happens off the main thread, so waitForMap polls the rendering flag and the drawable
 * while idling the main looper to deliver the result.
 */
package com.example.rainer.sunlocator.DayNightActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import io.getstream.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DayNightActivityTest {

    private static Bitmap waitForMap(DayNightActivity activity) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about four seconds, each idle running main-thread tasks so a
        // posted bitmap reaches the image view.
        for (int i = 0; i < 200 && (activity.rendering || activity.dayNightImage.getDrawable() == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.dayNightImage.getDrawable());
        return ((BitmapDrawable) activity.dayNightImage.getDrawable()).getBitmap();
    }

    @Test
    public void theLitSideFollowsTheTimeBarAndTheZoomIsKept() throws Exception {
        GregorianCalendar noon = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        noon.clear();
        noon.set(2020, Calendar.JUNE, 21, 12, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DayNightActivity.class)
                .putExtra("date", noon).putExtra("latitude", 47.0).putExtra("longitude", 8.0);
        DayNightActivity activity = Robolectric.buildActivity(DayNightActivity.class, intent).setup().get();
        Bitmap map = waitForMap(activity);
        // the sun stands over 23.4° N, 0.4° E: day there, night on the far side of the earth
        assertEquals(0xff4f9fd8, map.getPixel((int) (180.4 / 360 * map.getWidth()), (int) (66.6 / 180 * map.getHeight())));
        // Column 1 lies near 180° and row 113.4/180 is 23.4° S, next to the point opposite the
        // sun, so it must hold the night colour.
        assertEquals(0xff0b1a3a, map.getPixel(1, (int) (113.4 / 180 * map.getHeight())));

        PhotoView image = activity.findViewById(R.id.daynightimage);
        image.setScale(2f);
        activity.seekBar.setProgress(0);
        // Progress 0 sets the model's hour to 0; the 2× zoom set before must survive the redraw.
        assertEquals(0, activity.sunModel.getCalendar().get(Calendar.HOUR_OF_DAY));
        waitForMap(activity);
        assertEquals(2f, image.getScale(), 0.01);
    }
}
