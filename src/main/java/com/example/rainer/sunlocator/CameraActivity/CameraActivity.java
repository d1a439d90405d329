/*
 * Shows the live back camera picture with a rendered sky layer and a marker overlay on top, so the
 * user can point the phone to find the sun or moon for a chosen place and time. The place, time,
 * chosen body and slider mode live in one SolarSettings model built from the launching intent's
 * extras. The slider, the two toggle buttons and refreshDisplay all read and write that model and
 * then push it to the sky view. A rotation-vector sensor, or an accelerometer-based one when that
 * is unavailable, calls onOrientationChanged, which turns the phone's pose into a viewing
 * direction. The camera is released in onPause and opened again in onResume.
 */
package com.example.rainer.sunlocator.CameraActivity;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.rainer.sunlocator.SunSeekBar;
import com.tallenor.sunlocator.app.MoonIcon;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.MoonCalculator;
import sensors.AccelerometerSensor;
import sensors.OrientationListener;
import sensors.OrientationSensor;
import sensors.RotationVectorSensor;
import skyview.CameraPreview;
import skyview.OverlayView;
import skyview.SkyView;

public class CameraActivity extends AppCompatActivity implements OrientationListener {
    private OrientationSensor compass;
    private int cameraId = 0;
    FrameLayout frame;
    ImageView moonImage;
    TextView timeView;
    Button seekButton;
    SunSeekBar seekBar;
    TextView skyObjectText;
    ImageButton skyObjectButton;
    private Camera camera;
    private CameraPreview preview;
    private SkyView skyView;
    private OverlayView overlayView;
    Display display;
    /**
     * Set in degrees from Camera.Parameters by openCamera, and handed to SkyView only once, when
     * it is built.
     */
    double viewAngleVertical = -1;
    double viewAngleHorizontal = -1;
    SolarSettings model = null;
    /**
     * Its time zone is switched to the model calendar's zone in onCreate, so the shown text is the
     * place's local time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    /**
     * Time of the last accepted sensor update in milliseconds, used to throttle
     * onOrientationChanged.
     */
    long lastUpdateTime = 0;

    /**
     * Switches the shown body and keeps the button icon, model, sky view and text line in step.
     * Choosing the Moon also fills in the phase text and icon, and choosing the Sun clears both.
     * The redraw at the end runs for any value.
     */
    private void updateSkyObject(SolarSettings.CelestialBody object) {
        if (object == SolarSettings.CelestialBody.Moon) {
            skyObjectButton.setImageResource(R.drawable.icon_moon);
            model.setBody(object);
            skyView.setSkyObject(object);
            skyObjectText.setVisibility(View.VISIBLE);
            updateMoonPhase();
        } else if (object == SolarSettings.CelestialBody.Sun) {
            skyObjectButton.setImageResource(R.drawable.icon_sun);
            model.setBody(object);
            skyView.setSkyObject(object);
            skyObjectText.setText("");
            skyObjectText.setVisibility(View.GONE);
            moonImage.setImageResource(android.R.color.transparent);
        }
        skyView.requestRender();
    }

    private void releaseCamera() {
        if (camera != null) {
            // release the camera
            camera.release();
            camera = null;
        }
    }

    /**
     * Called with the other mode each time the seek button is pressed. The model's mode is set
     * before the progress is recomputed, because the slider position is derived from that mode.
     */
    protected void updateTimeMode(SolarSettings.DisplayMode mode) {
        if (mode == SolarSettings.DisplayMode.DayOfYear) {
            model.setDisplayMode(mode);
            seekBar.updateProgress();
            seekButton.setText(getString(R.string.TagDayOfYear));
        } else if (mode == SolarSettings.DisplayMode.MinuteOfDay) {
            model.setDisplayMode(mode);
            seekBar.updateProgress();
            seekButton.setText(getString(R.string.TagTimeOfDay));
        }
        seekBar.updateProgress();
    }

    protected void setTimeText(String timeText) {
        timeView.setText(timeText);
    }

    /**
     * The zone's short name is picked by whether the model's instant falls in daylight time, so a
     * summer date gets the daylight name on the second line.
     */
    protected String formatTimeText() {
        String timeZone = model.getCalendar().getTimeZone().getDisplayName(model.getCalendar().getTimeZone().inDaylightTime(model.getCalendar().getTime()), TimeZone.SHORT);
        return dateFormat.format(model.getCalendar().getTime()) + "\n" + timeZone;
    }

    /**
     * Pushes the model's current time and place to the text, the sky view and the moon phase; runs
     * after each slider change and once during set-up.
     */
    protected void refreshDisplay() {
        setTimeText(formatTimeText());
        skyView.updateObserver(model.getCalendar(), model.getLatitude(), model.getLongitude());
        skyView.requestRender();
        updateMoonPhase();
    }

    /**
     * Acts only when the Moon is shown and a date exists. The sign of the phase picks waning or
     * waxing, and its size gives the percentage, so a phase of -0.42 reads as 42% (waning).
     */
    protected void updateMoonPhase() {
        if (model.getBody() == SolarSettings.CelestialBody.Moon && model.getCalendar() != null) {
            MoonCalculator.MoonCoordinates result = MoonCalculator.getMoonCoordinates(model.getCalendar(), model.getLatitude(), model.getLongitude(), 100.0);
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.TagMoonPhase));
            builder.append(": ");
            builder.append(String.format("%.0f", Math.abs(result.phase) * 100.0));
            builder.append("% (");
            builder.append(result.phase < 0 ? getString(R.string.MoonWaning) : getString(R.string.MoonWaxing));
            builder.append(")");
            skyObjectText.setText(builder.toString());
            moonImage.setImageBitmap(MoonIcon.renderMoonIcon(this, result.phase, model.getLatitude(), 100));
        }
    }

    @Override
    public void onOrientationChanged() {
        // Drops events that arrive within 50 ms of the last accepted one, so at most about twenty
        // sky updates run per second.
        if (System.currentTimeMillis() - lastUpdateTime < 50)
            return;
        lastUpdateTime = System.currentTimeMillis();
        if (skyView != null) {
            skyView.updateObserver(model.getCalendar(), model.getLatitude(), model.getLongitude());
            float[] orientation = new float[3];
            // Reads the pose with the device's X and Z axes as the remap pair; the sky view turns
            // it into the direction the camera faces.
            compass.getOrientation(orientation, SensorManager.AXIS_X, SensorManager.AXIS_Z);
            skyView.setDirection(orientation);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_older);
        // set up "model" which keeps state of data
        Bundle bundle = getIntent().getExtras();
        // The extras must carry latitude, longitude and a GregorianCalendar under "date", while
        // altitude defaults to 0. The view starts on the Sun in time-of-day mode.
        model = new SolarSettings(
                bundle.getDouble("latitude"),
                bundle.getDouble("longitude"),
                bundle.getDouble("altitude", 0),
                (GregorianCalendar) getIntent().getSerializableExtra("date"),
                SolarSettings.CelestialBody.Sun, SolarSettings.DisplayMode.MinuteOfDay);
        dateFormat.setTimeZone(model.getCalendar().getTimeZone());

        // Create an instance of Camera
        display = getWindowManager().getDefaultDisplay();
        // Must run before SkyView is built, because openCamera fills in the view angles
        // that it reads. They stay -1 if no back camera opened.
        camera = openCamera();
        frame = (FrameLayout) findViewById(R.id.cameraFrame);
        seekButton = (Button) findViewById(R.id.seekButton);
        timeView = (TextView) findViewById(R.id.timeView);
        moonImage = (ImageView) findViewById(R.id.moonPhaseImage);
        skyObjectText = (TextView) findViewById(R.id.skyObjectChoiceText);
        skyObjectButton = (ImageButton) findViewById(R.id.skyObjectChoice);
        seekBar = (SunSeekBar) findViewById(R.id.sunSeekBar);

        // Create our Preview view and set it as the content of our activity.
        preview = new CameraPreview(this, camera, cameraId);
        overlayView = new OverlayView(this, display);
        // The magnetic declination is taken for the observer's place at the current moment, not at
        // the chosen date, and passed to the sky view with the view angles.
        GeomagneticField geoMagField = new GeomagneticField((float) model.getLatitude(), (float) model.getLongitude(), (float) model.getAltitude(), System.currentTimeMillis());
        skyView = new SkyView(this, display, viewAngleHorizontal, viewAngleVertical, overlayView, geoMagField.getDeclination());
        seekButton.setText(getString(R.string.TagTimeOfDay));
        seekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimeMode(model.getDisplayMode() == SolarSettings.DisplayMode.DayOfYear ? SolarSettings.DisplayMode.MinuteOfDay : SolarSettings.DisplayMode.DayOfYear);
            }
        });
        // The slider needs the model before it computes any progress, because updateProgress reads
        // it.
        seekBar.setStatus(model);
        seekBar.updateProgress();

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, whether from the user or from updateProgress, rebuilds the model's
                // date from the slider position and redraws.
                model.setCalendar(CameraActivity.this.seekBar.getDate());
                refreshDisplay();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Hands the place on to the sky view before its surface is made, which builds the day path.
        refreshDisplay();
        skyObjectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                updateSkyObject(model.getBody() == SolarSettings.CelestialBody.Moon ? SolarSettings.CelestialBody.Sun : SolarSettings.CelestialBody.Moon);
            }
        });

        // Views stack in the order they are added: the camera at the bottom, the sky view above
        // it, and the overlay on top.
        frame.addView(preview);
        frame.addView(skyView);
        frame.addView(overlayView);
        // Lets the sky view's surface draw above the camera preview's surface.
        skyView.setZOrderMediaOverlay(true);

        // Prefers the rotation-vector sensor and falls back to an accelerometer-based one; if
        // neither can be made, the activity closes.
        try {
            compass = new RotationVectorSensor((SensorManager) getSystemService(Context.SENSOR_SERVICE), this);
        } catch (OrientationSensor.SensorUnavailableException e) {
            try {
                compass = new AccelerometerSensor((SensorManager) getSystemService(Context.SENSOR_SERVICE), this);
            } catch (OrientationSensor.AccelerometerNotFoundException e1) {
                Toast.makeText(getApplicationContext(), R.string.CameraCannotAccessCompass, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Applies the starting body from the extras; any value other than Sun, ignoring case,
        // selects the Moon.
        updateSkyObject(bundle.getString("skyObject").equalsIgnoreCase("Sun") ? SolarSettings.CelestialBody.Sun : SolarSettings.CelestialBody.Moon);
        Toast.makeText(this, R.string.CameraRegularlyCalibrate, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor callbacks while the activity is not in view.
        compass.stop();
        releaseCamera();              // release the camera immediately on pause event
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
        // The camera released on pause is opened again, in a new preview at the bottom.
        if (camera == null) {
            camera = openCamera();
            frame.removeView(preview);
            preview = new CameraPreview(this, camera, cameraId);
            frame.addView(preview, 0);
        }
    }

    /** A safe way to get an instance of the Camera object. */
    public Camera openCamera() {
        // Keeps the first back camera that opens, and the view angles come from that camera.
        Camera c = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        // Only back-facing cameras are tried, until one opens. Open failures are swallowed, so this
        // returns null if none could be opened.
        for (int i=0; i<numberOfCameras && c == null; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    c = Camera.open(i);
                    Camera.Parameters params = c.getParameters();
                    viewAngleVertical = params.getVerticalViewAngle();
                    viewAngleHorizontal = params.getHorizontalViewAngle();
                } catch (RuntimeException e) {
                    // Camera is not available (in use or does not exist)
                }
            }
        }
        return c;
    }
}
