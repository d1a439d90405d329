/*
 * Turns raw orientation readings into screen-relative degrees for the calibration dials. onCreate
 * picks a sensor, trying the accelerometer-based one first and falling back to the
 * magnetometer-based one; if neither can be built it shows a message and finishes. The sensor runs
 * between onResume and onPause, and each onOrientationChanged callback converts the angles,
 * offsets the azimuth for display rotation and hands azimuth, roll and pitch to the view.
 */
package com.tallenor.sunlocator.app.CompassCalibrationActivity;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallenor.sunlocator.pro.R;

import sensors.AccelerometerSensor;
import sensors.MagnetometerSensor;
import sensors.OrientationListener;
import sensors.OrientationSensor;

public class CompassCalibrationActivity extends AppCompatActivity implements OrientationListener {

    /**
     * Created in onCreate; it delivers readings to this activity, which is passed to it as the
     * listener.
     */
    private OrientationSensor compassSensor;
    private CompassCalibrationView calibrationView;
    /**
     * Read on every callback so that a change of screen rotation is picked up without recreating
     * anything.
     */
    Display display;

    @Override
    public void onOrientationChanged() {

        /* Get Orientation */
        float[] orientation = new float[3];
        int deviceRotation = display.getRotation();

        int deviceOrientationOffset = 0;
        // Fills the array with radians, read below as azimuth at index 0, pitch at index 1 and
        // roll at index 2.
        compassSensor.getOrientation(orientation, SensorManager.AXIS_X, SensorManager.AXIS_Y);

        float azimuth = (float) Math.toDegrees(orientation[0]);
        // Pitch is negated, so the view shows the opposite sign from the sensor's value.
        float pitch = (float) Math.toDegrees(orientation[1]) * -1;
        float roll = (float) Math.toDegrees(orientation[2]);

        // ROTATION_0 matches no case and keeps an offset of 0; the 270 case adds -90 instead of
        // 270.
        switch(deviceRotation) {
            case Surface.ROTATION_90:
                deviceOrientationOffset = 90;
                break;
            case Surface.ROTATION_180:
                deviceOrientationOffset = 180;
                break;
            case Surface.ROTATION_270:
                deviceOrientationOffset = -90;
        }

        azimuth += deviceOrientationOffset;
        // Only negative sums are wrapped; for example ROTATION_270 with a raw azimuth of 30 gives
        // 30 - 90 = -60, which becomes 300.
        if (azimuth < 0)
            azimuth += 360;
        calibrationView.setOrientation(azimuth, roll, pitch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_calibration);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The orientation-based sensor is tried first; its missing-hardware exception moves on
            // to the magnetometer-based one.
            compassSensor = new AccelerometerSensor((SensorManager)getSystemService(Context.SENSOR_SERVICE), this);
        } catch (OrientationSensor.AccelerometerNotFoundException e) {
            try {
                compassSensor = new MagnetometerSensor((SensorManager)getSystemService(Context.SENSOR_SERVICE), this);
            } catch (OrientationSensor.MagnetometerNotFoundException e1) {
                String message = getString(R.string.CameraCannotAccessCompass);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        display = getWindowManager().getDefaultDisplay();
        calibrationView = (CompassCalibrationView)findViewById(R.id.compasscalibrationview);
    }


    @Override
    protected void onPause() {
        super.onPause();
        compassSensor.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        compassSensor.start();
    }
}
