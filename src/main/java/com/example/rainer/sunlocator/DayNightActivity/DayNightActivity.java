/*
 * Shows a day/night map for one location and lets a seek bar move the shown time, either by minute
 * of day or by day of year. Location and start date come from the intent into a SolarSettings
 * model. Each seek bar change writes the bar's date into the model and calls refreshImage, which
 * updates the time text and starts a background RenderTask. While a task runs, only the latest
 * requested date is kept, so intermediate dates are skipped.
 */
package com.example.rainer.sunlocator.DayNightActivity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.rainer.sunlocator.SunSeekBar;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;
import io.getstream.photoview.PhotoView;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import daynight.DayNightMap;

public class DayNightActivity extends AppCompatActivity {
    boolean rendering = false;
    PhotoView dayNightImage;
    Button seekButton;
    TextView timeView;
    SunSeekBar seekBar;
    GregorianCalendar pendingDate = null;
    SolarSettings sunModel = null;
    DayNightMap renderer;
    /**
     * onCreate sets this format's time zone to the model calendar's zone, so the printed clock
     * time matches that calendar.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

    /**
     * Each branch switches the model mode and relabels the button; updateProgress lets the seek
     * bar reflect the new mode.
     */
    protected void setMode(SolarSettings.DisplayMode m) {
        if (m == SolarSettings.DisplayMode.DayOfYear) {
            sunModel.setDisplayMode(m);
            seekBar.updateProgress();
            seekButton.setText(getString(R.string.TagDayOfYear));
        }
        else if (m == SolarSettings.DisplayMode.MinuteOfDay) {
            sunModel.setDisplayMode(m);
            seekBar.updateProgress();
            seekButton.setText(getString(R.string.TagTimeOfDay));
        }
        seekBar.updateProgress();
    }

    protected void setTimeText(String text) {
        timeView.setText(text);
    }

    protected String formatTime() {
        TimeZone tz = sunModel.getCalendar().getTimeZone();
        // The daylight flag comes from the calendar's current instant, so the zone name switches
        // between its standard and daylight short forms along with the shown date.
        String tname = tz.getDisplayName(tz.inDaylightTime(sunModel.getCalendar().getTime()), TimeZone.SHORT);
        return dateFormat.format(sunModel.getCalendar().getTime()) + "\n" + tname;
    }

    protected void refreshImage() {
        setTimeText(formatTime());
        // While a render is running, remember only the latest date and render it afterwards
        if (rendering) {
            pendingDate = sunModel.getCalendar();
            return;
        }
        // A clone is passed so that later seek bar changes to the model calendar cannot alter the
        // date the background task is rendering.
        new RenderTask().execute((GregorianCalendar) sunModel.getCalendar().clone());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_night_older);
        renderer = new DayNightMap(getApplicationContext());
        Bundle bundle = getIntent().getExtras();
        // Altitude defaults to 0 when absent, while latitude, longitude and the date are read
        // without defaults. The model starts in MinuteOfDay mode to match the button label set
        // below.
        sunModel = new SolarSettings(bundle.getDouble("latitude"), bundle.getDouble("longitude"), bundle.getDouble("altitude", 0), (GregorianCalendar)getIntent().getSerializableExtra("date"), SolarSettings.CelestialBody.Sun, SolarSettings.DisplayMode.MinuteOfDay);
        dateFormat.setTimeZone(sunModel.getCalendar().getTimeZone());
        seekButton = (Button)findViewById(R.id.seekButton);
        timeView = (TextView)findViewById(R.id.timeView);
        seekBar = (SunSeekBar)findViewById(R.id.sunSeekBar);
        dayNightImage = (PhotoView)findViewById(R.id.daynightimage);
        seekButton.setText(getString(R.string.TagTimeOfDay));
        seekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sunModel.getDisplayMode() == SolarSettings.DisplayMode.DayOfYear) {
                    setMode(SolarSettings.DisplayMode.MinuteOfDay);
                }
                else {
                    setMode(SolarSettings.DisplayMode.DayOfYear);
                }
            }
        });
        seekBar.setStatus(sunModel);
        seekBar.updateProgress();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The outer seekBar field is used because the parameter of the same name is a
                // plain SeekBar without getDate. The change is handled whether or not fromUser is
                // set.
                sunModel.setCalendar(DayNightActivity.this.seekBar.getDate());
                refreshImage();
            }
        });
        refreshImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        renderer.release();
    }

    /**
     * Renders the map for one date in the background. The image travels in the bitmap field, and
     * the Integer result is always null.
     */
    private class RenderTask extends AsyncTask<GregorianCalendar, Integer, Integer> {
        Bitmap bitmap;

        protected Integer renderBitmap(GregorianCalendar... dates) {
            GregorianCalendar gdt = dates[0];
            bitmap = renderer.render(gdt);
            return null;
        }

        protected void reportProgress(Integer... values) {
        }

        protected void showBitmap(Integer result) {
            // Keep the current zoom and pan when swapping the image
            Matrix matrix = new Matrix();
            dayNightImage.getSuppMatrix(matrix);
            dayNightImage.setImageBitmap(bitmap);
            dayNightImage.setSuppMatrix(matrix);
            // Clearing the flag before starting the next task lets refreshImage start tasks again.
            // The new task's onPreExecute sets it back to true at once, because execute runs that
            // step on the calling thread.
            rendering = false;
            if (pendingDate != null) {
                new RenderTask().execute((GregorianCalendar)pendingDate.clone());
                pendingDate = null;
            }
        }

        @Override
        protected void onPreExecute() {
            // This is set on the UI thread during execute, so refreshImage sees it before any
            // later seek bar event.
            rendering = true;
        }

        @Override
        protected Integer doInBackground(GregorianCalendar... dates) {
            return renderBitmap(dates);
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showBitmap(result);
        }
    }
}
