/*
 * Shows a day/night map for the date and location passed in the intent, re-rendering it whenever
 * the navigation bar changes the time. Rendering runs in an AsyncTask, and at most one render is
 * started at a time: requests arriving while one is running are kept in pendingDate, with only the
 * latest kept, and started when the current render finishes. The loading flag and pendingDate are
 * touched only from main-thread callbacks.
 */
package com.tallenor.sunlocator.app.DayNightActivity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.app.SunNavigationView;
import com.tallenor.sunlocator.pro.R;
import io.getstream.photoview.PhotoView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import daynight.DayNightMap;

public class DayNightActivity
        extends AppCompatActivity
        implements SunNavigationView.SunNavigationListener
{
    TextView timeView;
    PhotoView dayNightImage;
    SunNavigationView sunNavigationView;
    DayNightMap imageRenderer;
    ImageLoadTask imageTask;
    SolarSettings solarSettings = null;
    boolean loading = false;
    /**
     * Holds the shared calendar itself, not a copy; it is cloned only when the queued render
     * starts.
     */
    GregorianCalendar pendingDate = null;
    /**
     * Its time zone is set in onCreate to the calendar's zone, so the label shows local time of
     * the chosen place.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

    @Override
    public void onChanged() {
        updateDisplay();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Update the current day/night display. If an image load is already in progress,
    // set the pendingDate to trigger another update when the current load completes.
    //
    protected void updateDisplay() {
        setTimeText(formatTimeLabel());
        // The label is updated at once, even when the image has to wait for the running render.
        if (loading) {
            pendingDate = solarSettings.getCalendar();
        } else {
            imageTask = new ImageLoadTask();
            // A clone, as the time bar goes on changing the shared calendar while this renders.
            imageTask.execute((GregorianCalendar) solarSettings.getCalendar().clone());
        }
    }

    protected String formatTimeLabel() {
        TimeZone tz = solarSettings.getCalendar().getTimeZone();
        // The short zone name follows daylight saving at the shown moment, so summer and winter
        // dates get different names.
        String tzName = tz.getDisplayName(tz.inDaylightTime(solarSettings.getCalendar().getTime()), TimeZone.SHORT);
        return timeFormat.format(solarSettings.getCalendar().getTime()) + "\n" + tzName;
    }

    protected void setTimeText(String timeText) {
        timeView.setText(timeText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_night);

        imageRenderer = new DayNightMap(getApplicationContext());

        Bundle activityParams = getIntent().getExtras();
        // Altitude falls back to 0 when absent; latitude and longitude default to 0.0 through
        // getDouble.
        solarSettings = new SolarSettings(
                activityParams.getDouble("latitude"),
                activityParams.getDouble("longitude"),
                activityParams.getDouble("altitude", 0),
                (GregorianCalendar) getIntent().getSerializableExtra("date"),
                SolarSettings.CelestialBody.Sun,
                SolarSettings.DisplayMode.MinuteOfDay
        );
        timeFormat.setTimeZone(solarSettings.getCalendar().getTimeZone());

        timeView = findViewById(R.id.timeView);
        dayNightImage = findViewById(R.id.daynightimage);
        sunNavigationView = findViewById(R.id.sunnavigationview);
        // Binding registers this activity as the listener, so time changes arrive through
        // onChanged.
        sunNavigationView.bind(this, solarSettings, false);

        // The first render starts here, so imageTask is set before onDestroy can run.
        updateDisplay();
    }

    @Override
    protected void onDestroy() {
        imageTask.cancel(true);
        imageRenderer.release();
        super.onDestroy();
    }

    protected class ImageLoadTask
            extends AsyncTask<GregorianCalendar, Integer, Integer>
    {
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, so a second updateDisplay call
            // already sees loading.
            loading = true;
        }

        @Override
        protected Integer doInBackground(GregorianCalendar... gregorianCalendars) {
            GregorianCalendar calendar = gregorianCalendars[0];
            bitmap = imageRenderer.render(calendar);
            // The result is unused; the bitmap is handed over through the field instead.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {}

        @Override
        protected void onPostExecute(Integer result) {
            Matrix originalMatrix = new Matrix();
            // Saving and restoring the supplementary matrix keeps the user's zoom and pan when the
            // bitmap is swapped.
            dayNightImage.getSuppMatrix(originalMatrix);
            dayNightImage.setImageBitmap(bitmap);
            dayNightImage.setSuppMatrix(originalMatrix);
            loading = false;
            if (pendingDate != null) {
                (imageTask = new ImageLoadTask()).execute((GregorianCalendar) pendingDate.clone());
                pendingDate = null;
            }
        }
    }
}
