/*
 * Tests the camera screen with a back camera mounted at 90° and the shared test sensors. It covers
 * the heading from accelerometer and magnetometer, the moon phase text, landscape preview
 * orientation, reopening after a short absence, screenshot sharing and the exit without a compass.
 * Every test but the last registers camera and sensors before building the activity; the last
 * omits both and runs only create().
 */
package com.tallenor.sunlocator.app.CameraActivity;

import android.content.Intent;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.MoonCalculator;
import sensors.TestSensors;
import skyview.CameraPreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private static final double LAT = 47.37, LON = 8.54;

    private static Intent intent() {
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        date.clear();
        // 20 May 2021, 15:00 in Zurich summer time; the month is zero-based.
        date.set(2021, Calendar.MAY, 20, 15, 0);
        return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("date", date).putExtra("latitude", LAT).putExtra("longitude", LON)
                .putExtra("altitude", 400.0).putExtra("skyObject", "Sun");
    }

    private static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // 90 is the usual mounting of a back camera sensor relative to the device's natural
        // portrait orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void aSensorReadingPointsTheSkyViewWhereTheCameraLooks() {
        backCamera();
        TestSensors.install();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent()).setup().get();
        // Date on the first line, zone abbreviation on the second; May falls in summer time, hence
        // CEST.
        assertEquals("20-May-2021 15:00\nCEST", ((TextView) activity.findViewById(R.id.timeView)).getText().toString());

        // held upright, the camera looking north and level
        TestSensors.send(new float[]{0, 9.81f, 0}, new float[]{0, -40, -20});

        Object renderer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "skyView"), "renderer");
        float declination = new GeomagneticField((float) LAT, (float) LON, 400, System.currentTimeMillis()).getDeclination();
        // Looking north, the true heading equals the local declination from the platform's field
        // model.
        assertEquals(declination, (float) ReflectionHelpers.getField(renderer, "heading"), 0.5);
        assertEquals(0, (float) ReflectionHelpers.getField(renderer, "elevation"), 0.5);
        assertEquals(LAT, (double) ReflectionHelpers.getField(renderer, "latitude"), 0);
    }

    @Test
    public void theMoonShowsItsPhase() {
        backCamera();
        TestSensors.install();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent()).setup().get();
        // The intent asked for the sun, so this click switches the display to the moon.
        activity.findViewById(R.id.skyObjectChoice).performClick();

        double phase = MoonCalculator.getMoonCoordinates(activity.skyObserver.getCalendar(), LAT, LON, 100).phase;
        String expected = String.format("Moon phase: %.0f%% (%s)", 100 * Math.abs(phase), phase < 0 ? "waning" : "waxing");
        assertEquals(expected, ((TextView) activity.findViewById(R.id.skyObjectChoiceText)).getText().toString());
    }

    @Test
    public void inLandscapeThePictureStandsUprightUnderTheSky() {
        backCamera();
        TestSensors.install();
        // Rotated before building, so the activity sees landscape from creation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent()).setup().get();
        CameraPreview preview = ReflectionHelpers.getField(activity, "cameraPreview");
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(activity, "camera"));

        // Called by hand since no real surface exists; sensor mounting 90 minus display rotation
        // 90 gives a display orientation of 0.
        preview.surfaceCreated(preview.getHolder());
        assertEquals(0, camera.getDisplayOrientation());
    }

    @Test
    public void afterLeavingBrieflyThePreviewHasAnOpenCamera() {
        backCamera();
        TestSensors.install();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent()).setup();
        controller.pause().stop().restart().start().resume();

        Object preview = ReflectionHelpers.getField(controller.get(), "cameraPreview");
        // Must be the camera reopened on resume, not the one released on pause.
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(preview, "camera")).isReleased());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScreenshotOpensInAViewer() throws Exception {
        backCamera();
        TestSensors.install();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent()).setup().get();
        activity.findViewById(R.id.screenshotButton).performClick();
        // About one second of 25 ms rounds for the capture and file write to finish off the main
        // thread.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
        // The viewer receives a content URI from the app's file provider rather than a raw file
        // path.
        assertEquals("com.tallenor.sunlocator.pro.sunlocatorfileprovider", viewer.getData().getAuthority());
        assertTrue(new File(activity.getCacheDir(), "images/shared_image.png").length() > 0);
    }

    @Test
    public void withoutACompassItSaysSoAndCloses() {
        // Without camera or sensors, creation alone shows the toast and finishes the activity.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent()).create().get();
        assertEquals(activity.getString(R.string.CameraCannotAccessCompass), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
