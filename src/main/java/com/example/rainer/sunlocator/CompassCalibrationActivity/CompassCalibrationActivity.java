/*
 * Drives a compass calibration screen. onCreate picks an orientation sensor, onResume starts it
 * and onPause stops it. Each onOrientationChanged callback reads the three orientation angles,
 * converts them to degrees, corrects the heading for screen rotation and hands them to
 * CompassCalibrationView. The Display field is read in every callback, so it has to be set in
 * onCreate before onResume starts the sensor.
 */
package com.example.rainer.sunlocator.CompassCalibrationActivity;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tallenor.sunlocator.pro.R;

import sensors.AccelerometerSensor;
import sensors.OrientationListener;
import sensors.OrientationSensor;
import sensors.RotationVectorSensor;

public class CompassCalibrationActivity extends AppCompatActivity implements OrientationListener {
    private OrientationSensor sensorHelper;
    private CompassCalibrationView calibrationView;
    Display display;

    @Override
    public void onOrientationChanged() {
        int rotation = display.getRotation();
        float orientation[] = new float[3];
        sensorHelper.getOrientation(orientation, SensorManager.AXIS_X, SensorManager.AXIS_Y);
        float heading = (float)Math.toDegrees(orientation[0]);
        // The pitch is negated, so the pitch dial shows the opposite sign to the sensor's value.
        float attitude = (float)Math.toDegrees(orientation[1]) * -1;
        float bank = (float) Math.toDegrees(orientation[2]);
        // Compensate the azimuth for the current screen rotation
        switch (rotation) {
            case Surface.ROTATION_90:
                heading += 90;
                break;
            case Surface.ROTATION_180:
                heading += 180;
                break;
            case Surface.ROTATION_270:
                heading -= 90;
                break;
        }
        // Only negative results are wrapped. With ROTATION_270 and a raw heading of 45, heading
        // becomes -45 and then 315.
        if (heading < 0) {
            heading += 360;
        }
        // The view takes (azimuth, roll, pitch): bank is the roll and attitude the pitch.
        calibrationView.setOrientation(heading, bank, attitude);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass_calibration_older);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // The RotationVectorSensor is tried first. If it throws SensorUnavailableException,
            // the AccelerometerSensor is tried, and if that also fails a long toast is shown and
            // the activity finishes.
            sensorHelper = new RotationVectorSensor((SensorManager)getSystemService(SENSOR_SERVICE), this);
        }
        catch(OrientationSensor.SensorUnavailableException notSupported) {
            try {
                sensorHelper = new AccelerometerSensor((SensorManager)getSystemService(SENSOR_SERVICE), this);
            }
            catch(OrientationSensor.AccelerometerNotFoundException notAvailable) {
                Toast.makeText(getApplicationContext(), getString(R.string.CameraCannotAccessCompass), Toast.LENGTH_LONG).show();
                finish();
            }
        }

        display = getWindowManager().getDefaultDisplay();
        calibrationView = (CompassCalibrationView)findViewById(R.id.compasscalibrationview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and starting in onResume limits sensor callbacks to the time the activity
        // is in the foreground.
        sensorHelper.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sensorHelper.start();
    }
}
