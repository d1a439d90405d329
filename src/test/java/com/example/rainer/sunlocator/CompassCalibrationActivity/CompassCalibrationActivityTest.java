/*
 * Checks that when no rotation vector sensor is offered, the calibration view takes azimuth and
 * pitch from accelerometer and magnetometer readings. TestSensors.install() must run before the
 * activity is built, and send takes gravity first, then the magnetic field, in device axes.
 */
package com.example.rainer.sunlocator.CompassCalibrationActivity;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sensors.TestSensors;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CompassCalibrationActivityTest {

    @Test
    public void withoutARotationVectorSensorTheAccelerometerTurnsTheDial() {
        TestSensors.install();
        CompassCalibrationActivity activity = Robolectric.buildActivity(CompassCalibrationActivity.class).setup().get();
        CompassCalibrationView view = activity.findViewById(R.id.compasscalibrationview);

        // lying flat, its top toward the east: magnetic north lies along the device's −x
        TestSensors.send(new float[]{0, 0, 9.81f}, new float[]{-20, 0, -40});
        // Gravity on +z means the device lies face up; with the field's horizontal part along −x,
        // the top points 90° from magnetic north.
        assertEquals(90, (float) ReflectionHelpers.getField(view, "azimuth"), 0.5);

        // top raised by 30°
        TestSensors.send(new float[]{0, 4.905f, 8.496f}, new float[]{-20, 0, -40});
        assertEquals(30, (float) ReflectionHelpers.getField(view, "pitch"), 0.5);
    }
}
