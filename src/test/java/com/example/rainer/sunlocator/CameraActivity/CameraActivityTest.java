/*
 * Drives the camera screen under Robolectric with a shadow back camera and a rotation vector
 * sensor, giving it a fixed place, time and sky object through intent extras. start registers the
 * camera and the sensor before setup() runs the lifecycle. The tests then read private fields of
 * the sky view's renderer and of the preview by reflection. Renaming skyView, renderer, heading,
 * elevation, sunMarker, preview or camera therefore breaks them.
 */
package com.example.rainer.sunlocator.CameraActivity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.MoonCalculator;
import skyview.SkyRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private static final double LAT = 47.37, LON = 8.54;

    /** Starts the screen with a back camera and a rotation vector sensor, as a phone has them. */
    private static ActivityController<CameraActivity> start(String skyObject) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        date.clear();
        // Month is zero-based: MAY is 4, and the time is 15:00 Zurich summer time.
        date.set(2021, Calendar.MAY, 20, 15, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("date", date).putExtra("latitude", LAT).putExtra("longitude", LON)
                .putExtra("altitude", 400.0).putExtra("skyObject", skyObject);
        // setup() takes the activity through create, start, resume and visible, so the returned
        // controller holds a running screen.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup();
    }

    @Test
    public void theRotationVectorPointsTheSkyViewAndTheMoonShowsItsPhase() {
        CameraActivity activity = start("Moon").get();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

        // held upright, the camera looking east and level
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), new float[]{0.5f, -0.5f, -0.5f}).build());
        Object renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "skyView"), "renderer");
        // The expected heading is true, not magnetic: east is 90° plus the declination the
        // platform's field model gives for this place now, so the value drifts slowly over the
        // years.
        float declination = new GeomagneticField((float) LAT, (float) LON, 400, System.currentTimeMillis()).getDeclination();
        assertEquals(90 + declination, (float) ReflectionHelpers.getField(renderer, "heading"), 0.5);
        assertEquals(0, (float) ReflectionHelpers.getField(renderer, "elevation"), 0.5);

        // Rebuilds the expected text from the same calculator and the model's calendar, rounding
        // the absolute phase to a whole percent and naming waxing or waning by its sign.
        double phase = MoonCalculator.getMoonCoordinates(activity.model.getCalendar(), LAT, LON, 100).phase;
        assertEquals(String.format("Moon phase: %.0f%% (%s)", 100 * Math.abs(phase), phase < 0 ? "waning" : "waxing"),
                ((TextView) activity.findViewById(R.id.skyObjectChoiceText)).getText().toString());
    }

    @Test
    public void theDayPathIsDrawnForThePlaceWhenTheSurfaceComesBeforeAnySensorReading() {
        CameraActivity activity = start("Sun").get();
        SkyRenderer renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "skyView"), "renderer");
        // Called by hand with nulls before any sensor event, to show that the day path takes the
        // place from the intent rather than from a first reading.
        renderer.onSurfaceCreated(null, null);

        Object sunPath = ReflectionHelpers.getField(renderer, "sunMarker");
        // Tolerance 0: the extras must reach the path unchanged.
        assertEquals(LAT, (double) ReflectionHelpers.getField(sunPath, "latitude"), 0);
        assertEquals(LON, (double) ReflectionHelpers.getField(sunPath, "longitude"), 0);
    }

    @Test
    public void afterLeavingBrieflyThePreviewHasAnOpenCamera() {
        ActivityController<CameraActivity> controller = start("Sun");
        // Pausing, stopping, restarting and resuming models a short absence; afterwards the
        // preview must hold a camera that has not been released.
        controller.pause().stop().restart().start().resume();

        Object preview = ReflectionHelpers.getField(controller.get(), "preview");
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(preview, "camera")).isReleased());
    }
}
