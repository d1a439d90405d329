/*
 * Shows the rear camera preview with a sky view of the sun's or moon's position layered over it,
 * steered by device orientation. onCreate reads the place, date and chosen body from the launching
 * intent into a SolarSettings, opens a back camera, and stacks three views in one frame: camera
 * preview at the bottom, sky view, then overlay. Throttled orientation callbacks and navigation
 * changes push the observer's time and place into the sky view. The screenshot button captures the
 * three views separately, two of them asynchronously through PixelCopy. onPartCaptured merges them
 * once all three have arrived and opens the PNG through a FileProvider URI. The camera and sensor
 * are released on pause and restored on resume.
 */
package com.tallenor.sunlocator.app.CameraActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.tallenor.sunlocator.app.MoonIcon;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.app.SunNavigationView;
import com.tallenor.sunlocator.pro.R;

import astro.MoonCalculator;

import sensors.AccelerometerSensor;
import sensors.MagnetometerSensor;
import sensors.OrientationListener;
import sensors.OrientationSensor;

import skyview.CameraPreview;
import skyview.OverlayView;
import skyview.SkyView;
import skyview.WarningDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Activity that is both the orientation listener for the sensor and the listener for the
 * navigation view, so both kinds of change end in a sky view update.
 */
public class CameraActivity
        extends AppCompatActivity
        implements OrientationListener, SunNavigationView.SunNavigationListener {

    private Camera camera;
    private CameraPreview cameraPreview;
    private SkyView skyView;
    private OverlayView overlayView;
    /**
     * Holds the stacked views, where child index 0 is the camera preview and the sky and overlay
     * views sit above it.
     */
    FrameLayout cameraFrame;
    TextView timeView;
    ImageView moonPhaseImage;
    TextView skyObjectText;
    ImageButton skyObjectButton;
    ImageButton screenshotButton;

    Display display;

    /**
     * One bitmap per captured view, indexed by the slot constants below, and replaced by a fresh
     * array at the start of each capture and after any failure.
     */
    Bitmap[] screenshotParts;
    private int displayRotation = 0;
    /**
     * Both angles stay -1 until a back camera opens and reports them, and they are passed as they
     * are to SkyView.
     */
    double verticalViewAngle = -1;
    double horizontalViewAngle = -1;
    /**
     * Slots in screenshotParts and capturedFlags, one for each view of the screenshot.
     */
    private final int previewIndex = 0;
    private final int skyIndex = 1;
    private final int overlayIndex = 2;
    /**
     * Set per slot as each part arrives, and the merge runs only when all three are true.
     */
    boolean[] capturedFlags = new boolean[3];
    /**
     * Null until onCreate builds it, and most methods below dereference it, so they may only run
     * after onCreate.
     */
    SolarSettings skyObserver = null;
    /**
     * Its time zone is set in onCreate to the observer calendar's zone, so labels show the
     * observer's local time rather than the device's.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    SimpleDateFormat fileNameFormat = new SimpleDateFormat("dd-MMM-yyyy-HH:mm");
    /**
     * Time of the last sky view update that got past the throttle in onOrientationChanged,
     * starting at 0 so the first callback always passes.
     */
    long lastUpdateMillis = 0;
    WarningDialog warningDialog;

    /**
     * Nulling the field after release is what tells onResume to open a camera again.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Accelerometer-based when one is found, otherwise magnetometer-based, chosen in onCreate.
     */
    private OrientationSensor orientationSensor;
    SunNavigationView navigationView;

    /**
     * Only Moon and Sun are handled, and any other value just re-renders. Moon shows the phase
     * text and icon, while Sun hides the text and clears the icon.
     */
    private void setSkyObject(SolarSettings.CelestialBody skyObject) {
        if (skyObject == SolarSettings.CelestialBody.Moon) {
            skyObjectButton.setImageResource(R.drawable.icon_moon);
            skyObserver.setBody(skyObject);
            skyView.setSkyObject(skyObject);
            skyObjectText.setVisibility(View.VISIBLE);
            updateMoonPhase();
        } else if (skyObject == SolarSettings.CelestialBody.Sun) {
            skyObjectButton.setImageResource(R.drawable.icon_sun);
            skyObserver.setBody(skyObject);
            skyView.setSkyObject(skyObject);
            skyObjectText.setText("");
            skyObjectText.setVisibility(View.GONE);
            moonPhaseImage.setImageResource(android.R.color.transparent);
        }
        skyView.requestRender();
    }

    /**
     * Called back after the observer's settings change, and redraws the time label, the sky view
     * and the moon phase.
     */
    @Override
    public void onChanged() {
        refreshView();
    }

    @Override
    public void onOrientationChanged() {
        // throttle sky view updates
        if (System.currentTimeMillis() - lastUpdateMillis < 50L) {
            return;
        }
        lastUpdateMillis = System.currentTimeMillis();
        if (skyView != null) {
            skyView.updateObserver(
                    skyObserver.getCalendar(), skyObserver.getLatitude(), skyObserver.getLongitude());
            float[] rotation = new float[3];
            // Fills a three-element array from the sensor, given X and Z as the axis pair, and
            // hands it to the sky view as its viewing direction.
            orientationSensor.getOrientation(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z);
            skyView.setDirection(rotation);
        }
    }


    /**
     * Label, observer update, render and moon phase run in that order, so the sky view has the new
     * time and place before it renders.
     */
    protected void refreshView() {
        setTimeText(formatTimeLabel());
        skyView.updateObserver(
                skyObserver.getCalendar(), skyObserver.getLatitude(), skyObserver.getLongitude());
        skyView.requestRender();
        updateMoonPhase();
    }

    public Camera openRearCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera rearCamera = null;
        // Back-facing cameras are tried until one opens, and the view angles come from it.
        // If none opens, null is returned and both angles stay -1.
        for (int cameraID = 0, n = Camera.getNumberOfCameras(); cameraID < n && rearCamera == null; ++cameraID) {
            Camera.getCameraInfo(cameraID, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    // Camera.open throws a RuntimeException when the camera cannot be opened, for
                    // example when another client holds it, and the catch lets the loop move on.
                    rearCamera = Camera.open(cameraID);
                    Camera.Parameters cameraParams = rearCamera.getParameters();
                    verticalViewAngle = cameraParams.getVerticalViewAngle();
                    horizontalViewAngle = cameraParams.getHorizontalViewAngle();
                } catch (RuntimeException e) {
                    //OK to leave, should try the next camera
                }
            }
        }
        return rearCamera;
    }

    /**
     * The daylight flag is taken at the calendar's own time, so the short zone name matches that
     * date rather than today. The result is the date and time, a newline, then the zone name.
     */
    protected String formatTimeLabel() {
        String timezone = skyObserver.getCalendar().getTimeZone()
                .getDisplayName(
                        skyObserver.getCalendar().getTimeZone().inDaylightTime(
                                skyObserver.getCalendar().getTime()),
                        TimeZone.SHORT);
        return (dateFormat.format(skyObserver.getCalendar().getTime()) + "\n" + timezone);

    }

    /**
     * Both arguments are ignored, and every failure shows the same long toast.
     */
    public void showScreenshotError(int errorCode, int screenshotPart) {
        Toast toast = Toast.makeText(this, "Screenshot Error", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Expects the extras latitude, longitude, date (a GregorianCalendar) and skyObject, while
     * altitude defaults to 0. The body starts as Sun and is replaced from skyObject near the end.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Bundle extras = getIntent().getExtras();
        this.skyObserver = new SolarSettings(
                extras.getDouble("latitude"),
                extras.getDouble("longitude"),
                extras.getDouble("altitude", 0.0),
                (GregorianCalendar) getIntent().getSerializableExtra("date"),
                SolarSettings.CelestialBody.Sun,
                SolarSettings.DisplayMode.MinuteOfDay
        );
        dateFormat.setTimeZone(skyObserver.getCalendar().getTimeZone());
        display = getWindowManager().getDefaultDisplay();
        camera = openRearCamera();
        cameraFrame = findViewById(R.id.cameraFrame);
        timeView = findViewById(R.id.timeView);
        moonPhaseImage = findViewById(R.id.moonPhaseImage);
        skyObjectText = findViewById(R.id.skyObjectChoiceText);
        skyObjectButton = findViewById(R.id.skyObjectChoice);
        screenshotButton = findViewById(R.id.screenshotButton);
        navigationView = findViewById(R.id.sunnavigationview);

        // displayRotation is never changed in this class, so the preview is always built with
        // rotation 0.
        cameraPreview = new CameraPreview(
                this, camera, displayRotation);

        overlayView = new OverlayView(this, display);
        // Declination in degrees east of true north, computed for the current wall-clock time
        // rather than the observer's date, and handed to SkyView.
        GeomagneticField geomagneticField = new GeomagneticField(
                (float) skyObserver.getLatitude(),
                (float) skyObserver.getLongitude(),
                (float) skyObserver.getAltitude(),
                System.currentTimeMillis()
        );
        skyView = new SkyView(this, display, horizontalViewAngle, verticalViewAngle,
                overlayView, geomagneticField.getDeclination()
        );
        navigationView.bind(this, skyObserver, true);
        // Fills the time label and sky view before the listeners are attached and before the
        // chosen body is applied.
        refreshView();
        skyObjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSkyObject(skyObserver.getBody() == SolarSettings.CelestialBody.Moon ?
                        SolarSettings.CelestialBody.Sun :
                        SolarSettings.CelestialBody.Moon
                );
            }
        });
        screenshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureScreenshot();
            }
        });
        // Adding order sets the stacking order, and setZOrderMediaOverlay puts the sky view's
        // surface above the camera preview's surface so it stays visible.
        cameraFrame.addView(cameraPreview);
        cameraFrame.addView(skyView);
        cameraFrame.addView(overlayView);
        skyView.setZOrderMediaOverlay(true);
        // Falls back from accelerometer to magnetometer. If neither exists a toast is shown and
        // finish is called, but the rest of onCreate still runs with orientationSensor left null.
        try {
            orientationSensor = new AccelerometerSensor(
                    (SensorManager) getSystemService(SENSOR_SERVICE), this);
        } catch (OrientationSensor.AccelerometerNotFoundException e) {
            try {
                orientationSensor = new MagnetometerSensor(
                        (SensorManager) getSystemService(SENSOR_SERVICE), this);
            } catch (OrientationSensor.MagnetometerNotFoundException ee) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.CameraCannotAccessCompass,
                        Toast.LENGTH_LONG);
                toast.show();
                finish();
            }
        }
        // Any value other than "Sun", ignoring case, selects the Moon. A missing value makes
        // equalsIgnoreCase throw.
        String lastSkyObject = extras.getString("skyObject");
        setSkyObject(lastSkyObject.equalsIgnoreCase("Sun") ?
                SolarSettings.CelestialBody.Sun :
                SolarSettings.CelestialBody.Moon);

        // Shown on every creation and dismissed in onDestroy.
        warningDialog = new WarningDialog();
        warningDialog.show(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        warningDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor callbacks before the camera is released, so nothing drives the views while
        // paused.
        orientationSensor.stop();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        orientationSensor.start();
        // The camera released on pause is opened again, in a new preview at the bottom.
        if (camera == null) {
            camera = openRearCamera();
            cameraFrame.removeView(cameraPreview);
            cameraPreview = new CameraPreview(this, camera, displayRotation);
            // Inserting at index 0 keeps the new preview under the sky and overlay views.
            cameraFrame.addView(cameraPreview, 0);
        }
    }

    // Once all three parts are captured, merges them with the time label and logo and opens the image
    public synchronized void onPartCaptured(Bitmap screenshotPart, int screenshotPartNumber) {
        // Synchronized because the preview and sky parts arrive on their own handler threads while
        // the overlay part comes from the thread that called captureScreenshot.
        screenshotParts[screenshotPartNumber] = screenshotPart;
        capturedFlags[screenshotPartNumber] = true;
        if (capturedFlags[previewIndex] && capturedFlags[skyIndex] && capturedFlags[overlayIndex]) {
            try {
                // The merged image takes the preview's size, and the other parts are scaled to
                // fill it. For a 1080x1920 preview, a 540x960 sky bitmap is drawn at twice its
                // size.
                final int screenshotWidth = screenshotParts[previewIndex].getWidth();
                final int screenshotHeight = screenshotParts[previewIndex].getHeight();
                Bitmap screenshot = Bitmap.createBitmap(screenshotWidth, screenshotHeight, Bitmap.Config.ARGB_8888);
                Canvas screenshotCanvas = new Canvas(screenshot);
                screenshotCanvas.drawBitmap(screenshotParts[previewIndex],
                        new Rect(0, 0, screenshotWidth, screenshotHeight),
                        new Rect(0, 0, screenshotWidth, screenshotHeight), null);
                screenshotCanvas.drawBitmap(screenshotParts[skyIndex],
                        new Rect(0, 0,
                                screenshotParts[skyIndex].getWidth(),
                                screenshotParts[skyIndex].getHeight()),
                        new Rect(0, 0, screenshotWidth, screenshotHeight), null);
                screenshotCanvas.drawBitmap(screenshotParts[overlayIndex],
                        new Rect(0, 0,
                                screenshotParts[overlayIndex].getWidth(),
                                screenshotParts[overlayIndex].getHeight()),
                        new Rect(0, 0, screenshotWidth, screenshotHeight), null);
                // Laying out the label at its current bounds before drawing lets it be painted
                // into the merged image over the three layers.
                timeView.layout(timeView.getLeft(), timeView.getTop(), timeView.getRight(), timeView.getBottom());
                timeView.draw(screenshotCanvas);
                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.screenshot_logo);
                // The logo is scaled into a 500x100 box in the bottom-right corner, so a 1080x1920
                // image gets the box (580,1820)-(1080,1920).
                Rect logoRect = new Rect(screenshotWidth - 500,
                        screenshotHeight - 100,
                        screenshotWidth,
                        screenshotHeight);
                screenshotCanvas.drawBitmap(
                        logo,
                        null,
                        logoRect,
                        null);
                // A fixed file name in the cache directory means each screenshot overwrites the
                // previous one.
                File imagePath = new File(getCacheDir(), "images");
                imagePath.mkdirs();
                File newFile = new File(imagePath, "shared_image.png");
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    // PNG is lossless, so the quality value 90 has no effect.
                    screenshot.compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.flush();
                }
                // The authority is the package name plus ".sunlocatorfileprovider", and the
                // read-permission flag lets the viewing app open the content URI without file
                // access.
                Uri contentUri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".sunlocatorfileprovider", newFile);
                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.setDataAndType(contentUri, "image/png");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
                startActivity(shareIntent);
            } catch (Exception e) {
                // Any failure in merging, writing or starting the viewer clears the parts and
                // flags so the next capture starts fresh.
                screenshotParts = new Bitmap[3];
                capturedFlags[overlayIndex] = capturedFlags[skyIndex] = capturedFlags[previewIndex] = false;
                showScreenshotError(0, 0);
            }
        }
    }


    /**
     * Resets the slots, then requests pixel copies of the camera preview and the sky view, each on
     * its own HandlerThread that quits after its callback. The overlay is drawn directly into a
     * bitmap on the calling thread. Parts can finish in any order, and the flags in onPartCaptured
     * decide when the merge runs.
     */
    public void captureScreenshot() {
        try {
            screenshotParts = new Bitmap[3];
            capturedFlags[overlayIndex] = capturedFlags[skyIndex] = capturedFlags[previewIndex] = false;
            // createBitmap throws if the view has zero width or height, and the catch below turns
            // that into the error toast.
            final Bitmap previewBitmap = Bitmap.createBitmap(cameraPreview.getWidth(), cameraPreview.getHeight(),
                    Bitmap.Config.ARGB_8888);
            final HandlerThread handlerThread = new HandlerThread(CameraActivity.class.getSimpleName());
            handlerThread.start();
            PixelCopy.request(cameraPreview, previewBitmap,
                    new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int result) {
                            if (result == PixelCopy.SUCCESS) {
                                onPartCaptured(previewBitmap, previewIndex);
                            } else {
                                showScreenshotError(result, 0);
                            }
                            handlerThread.quitSafely();
                        }
                    },
                    new Handler(handlerThread.getLooper()));
            final Bitmap skyBitmap = Bitmap.createBitmap(skyView.getWidth(), skyView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            final HandlerThread skyHandlerThread = new HandlerThread(CameraActivity.class.getSimpleName());
            skyHandlerThread.start();
            PixelCopy.request(skyView, skyBitmap,
                    new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int result) {
                            if (result == PixelCopy.SUCCESS) {
                                onPartCaptured(skyBitmap, skyIndex);
                            } else {
                                showScreenshotError(result, 1);
                            }
                            skyHandlerThread.quitSafely();
                        }
                    },
                    new Handler(skyHandlerThread.getLooper()));
            // The overlay is an ordinary View, so it is drawn straight onto a canvas instead of
            // going through PixelCopy.
            Bitmap overlayBitmap = Bitmap.createBitmap(overlayView.getWidth(), overlayView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlayBitmap);
            overlayView.layout(overlayView.getLeft(), overlayView.getTop(), overlayView.getRight(),
                    overlayView.getBottom());
            overlayView.draw(overlayCanvas);
            onPartCaptured(overlayBitmap, overlayIndex);
        } catch (Exception e) {
            screenshotParts = new Bitmap[3];
            capturedFlags[overlayIndex] = capturedFlags[skyIndex] = capturedFlags[previewIndex] = false;
            showScreenshotError(0, 0);
        }
    }

    /**
     * Runs only when the Moon is selected and a calendar is set. The sign of the phase chooses
     * waning (negative) or waxing, and its size gives the percentage, so -0.42 reads "42%
     * (waning)" with the localized words.
     */
    protected void updateMoonPhase() {
        if (skyObserver.getBody() == SolarSettings.CelestialBody.Moon && skyObserver.getCalendar() != null) {
            MoonCalculator.MoonCoordinates coords =
                    MoonCalculator.getMoonCoordinates(
                            skyObserver.getCalendar(), skyObserver.getLatitude(), skyObserver.getLongitude(),
                            100.0);
            skyObjectText.setText(
                    getString(R.string.TagMoonPhase) + ": " +
                            String.format("%.0f", 100 * Math.abs(coords.phase)) + "% (" +
                            (coords.phase < 0 ? getString(R.string.MoonWaning) :
                                    getString(R.string.MoonWaxing)) + ")");
            Bitmap moonIcon = MoonIcon.renderMoonIcon(this, coords.phase, skyObserver.getLatitude(),
                    100);
            moonPhaseImage.setImageBitmap(moonIcon);
        }
    }

    /**
     * Single place where the time label text is set, used by refreshView.
     */
    protected void setTimeText(String timeViewText) {
        timeView.setText(timeViewText);
    }
}
