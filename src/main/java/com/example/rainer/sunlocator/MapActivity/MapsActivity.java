/*
 * Shows a Google map around a location passed in by the launching intent. Over it, it draws where
 * the sun or moon sits at a chosen date and time, with a text panel for elevation, azimuth, moon
 * phase and shadow length. solarState holds the shared location, calendar, body and display mode.
 * The seek bar, the body button and the tower-height dialog change it, then call updateInfoText,
 * which rebuilds the text and ends in updateMap to push camera tilt, bearing, zoom and a scale to
 * MapDrawView. The map arrives later through onMapReady, so steps that need it return early while
 * map is null, and the saved layer, compass and tower-height preferences are applied there.
 */
package com.example.rainer.sunlocator.MapActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.example.rainer.sunlocator.SunSeekBar;
import com.tallenor.sunlocator.app.MapActivity.SetHeightDialog;
import com.tallenor.sunlocator.app.MoonIcon;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SolarCalculator;
import geo.DistanceUtils;
import sensors.AccelerometerSensor;
import sensors.OrientationListener;
import sensors.OrientationSensor;
import sensors.RotationVectorSensor;

/**
 * Acts as its own height-dialog, orientation and map-ready listener, so SetHeightDialog results,
 * sensor updates and the map handle all come back into the methods below.
 */
public class MapsActivity extends AppCompatActivity implements SetHeightDialog.OnHeightSetListener, OrientationListener, OnMapReadyCallback {
    private GoogleMap map;
    /**
     * Starting point taken from the intent extras; setLocked and the camera-idle listener return
     * solarState and the camera to it.
     */
    LatLng originLatLng = null;
    /**
     * Magnetic declination in degrees, added to the sensor heading before it becomes the camera
     * bearing; stays 0 when no sensor was found.
     */
    float declination = 0;
    SolarSettings solarState = null;
    TextView infoText = null;
    Button choiceButton = null;
    SunSeekBar timeSeekBar = null;
    ImageView moonImage = null;
    SeekMode seekMode = SeekMode.MinuteOfDay;
    MapDrawView drawView = null;
    boolean hasSensors = false;
    ImageButton skyObjectButton;
    boolean toolsExpanded = false;
    /**
     * Target translationX of the tool rows when shown; hidden rows sit 1200 pixels to the right of
     * it.
     */
    int slideOffset = 0;
    boolean locked = false;
    boolean compassDirection = false;
    boolean towerHeightEnabled = false;
    /**
     * Height in the unit flagged by towerHeightImperial, metres or feet; 100 until a saved or
     * entered value replaces it.
     */
    int towerHeight = 100;
    boolean towerHeightImperial = false;

    Display display;
    private OrientationSensor orientationSensor;


    /**
     * Both formats use the default locale; onCreate moves dateFormat to the calendar's time zone
     * so the printed time matches the zone name shown beside it.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private SharedPreferences prefs;

    /**
     * Only Sun and Moon change the button icon and the stored body; any other value just refreshes
     * the text for whatever body solarState already holds.
     */
    private void setBody(SolarSettings.CelestialBody object) {
        if (object == SolarSettings.CelestialBody.Moon) {
            ((ImageButton) findViewById(R.id.skyObjectChoice)).setImageResource(R.drawable.icon_moon);
            solarState.setBody(object);
        } else if (object == SolarSettings.CelestialBody.Sun) {
            ((ImageButton) findViewById(R.id.skyObjectChoice)).setImageResource(R.drawable.icon_sun);
            solarState.setBody(object);
        }
        updateInfoText();
    }

    /**
     * Maps the layer-dialog index 0 to 3 onto the four GoogleMap types, in the dialog's order; any
     * other index leaves the current type unchanged. Needs map to be set, so it is reached only
     * from onMapReady or the layer dialog.
     */
    private void setMapType(int mapType) {
        switch (mapType) {
            case 0:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
    }


    /**
     * Rebuilds the info panel from solarState and then calls updateMap, so every change to time,
     * body or tower height also redraws the overlay.
     */
    private void updateInfoText() {
        AzAlt position = computeObjectPosition();
        // The zone name takes its daylight form when the calendar's instant falls in daylight
        // time, e.g. a summer date in a zone with daylight saving.
        String infoString = dateFormat.format(solarState.getCalendar().getTime()) + "\n" + solarState.getCalendar().getTimeZone().getDisplayName(solarState.getCalendar().getTimeZone().inDaylightTime(solarState.getCalendar().getTime()), TimeZone.SHORT);

        if (solarState.getBody() == SolarSettings.CelestialBody.Sun) {
            // Below -0.8333 degrees, the usual sunrise and sunset altitude that allows for
            // refraction and the sun's radius, the sun line gets the night tag.
            infoString += "\n" + getString(R.string.TagElevation) + ": " + String.format("%.1f", position.getAltitude()) + "\u00b0" + (position.getAltitude() < -0.8333 ? " (" + getString(R.string.TagNight) + ")" : "");
            infoString += "\n" + getString(R.string.MainAzimuth) + ": " + String.format("%.1f", position.getAzimuth()) + "\u00b0";

            // Clears the moon picture while the sun is shown.
            moonImage.setImageResource(android.R.color.transparent);
        } else if (solarState.getBody() == SolarSettings.CelestialBody.Moon) {
            MoonCalculator.MoonCoordinates moon = MoonCalculator.getMoonCoordinates(solarState.getCalendar(), solarState.getLatitude(), solarState.getLongitude(), 100.0);

            // For the moon the cutoff is the plain horizon at 0 degrees.
            infoString += "\n" + getString(R.string.TagElevation) + ": " + String.format("%.1f", position.getAltitude()) + "\u00b0" + (position.getAltitude() < 0 ? " (" + getString(R.string.TagNotVisible) + ")" : "");
            infoString += "\n" + getString(R.string.MainAzimuth) + ": " + String.format("%.1f", position.getAzimuth()) + "\u00b0";
            // The sign of phase picks waning (negative) or waxing, and its magnitude gives the
            // percentage; e.g. -0.42 prints 42% with the waning tag.
            infoString += "\n" + getString(R.string.TagMoonPhase) + ": " + String.format("%.0f", Math.abs(moon.phase) * 100) + "% (" + getString(moon.phase < 0.0 ? R.string.MoonWaning : R.string.MoonWaxing) + ")";

            moonImage.setImageBitmap(MoonIcon.renderMoonIcon(this, moon.phase, solarState.getLatitude(), 100));

        }
        // Shadows are reported only above the horizon, where tan of the altitude is positive.
        // shadowRatio is shadow length per unit of height: 1.00 at 45 degrees and about 1.73 at 30
        // degrees, so a 100 m tower then casts about 173.2 m.
        if (position.getAltitude() > 0) {
            double shadowRatio = 1 / Math.tan(Math.toRadians(position.getAltitude()));
            if (!towerHeightEnabled)
                infoString += "\n" + getString(R.string.MainShadowRatio) + ": 1:" + String.format("%.2f", shadowRatio);
            else
                infoString += "\n" + getString(R.string.MapsSundialHeight) + ": " + towerHeight + (towerHeightImperial ? "ft" : "m") + "\n" + getString(R.string.MapsSunDialShadow) + ": " + String.format("%.1f", shadowRatio * towerHeight) + (!towerHeightImperial ? "m" : "ft");


        } else if (towerHeightEnabled) {
            // With the body at or below the horizon, only the tower height is listed, without a
            // shadow.
            infoString += "\n" + getString(R.string.MapsSundialHeight) + ": " + towerHeight + (towerHeightImperial ? "ft" : "m");
        }


        infoText.setText(infoString);

        updateMap();
    }

    /**
     * Returns azimuth and elevation in degrees for the body in solarState, or null for any other
     * body. The sun calculator's second value is subtracted from 90, so it is used as a zenith
     * angle; e.g. 60 becomes an elevation of 30. The moon values are used as they come.
     */
    private AzAlt computeObjectPosition() {
        if (solarState.getBody() == SolarSettings.CelestialBody.Sun) {
            AzAlt solarPosition = SolarCalculator.calculate(solarState.getCalendar(), solarState.getLatitude(), solarState.getLongitude(), JulianDate.fromCalendar(solarState.getCalendar()));
            return new AzAlt(solarPosition.getAzimuth(), 90.0 - solarPosition.getAltitude());
        }
        if (solarState.getBody() == SolarSettings.CelestialBody.Moon) {
            MoonCalculator.MoonCoordinates moonPosition = MoonCalculator.getMoonCoordinates(solarState.getCalendar(), solarState.getLatitude(), solarState.getLongitude(), 100.0);
            return new AzAlt(moonPosition.azimuth, moonPosition.altitude);
        }
        return null;

    }

    /**
     * Receives the SetHeightDialog result. A positive length turns the feature on and saves
     * height, unit and the on flag. Zero or a negative length unchecks the switch, whose listener
     * then runs onTowerHeightToggled(false), and saves the feature as off. commit writes the
     * preferences synchronously.
     */
    @Override
    public void onHeightSet(int length, boolean isImperial) {
        if (length > 0) {
            towerHeightEnabled = true;
            towerHeight = length;
            towerHeightImperial = isImperial;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("setTowerHeight", true);
            editor.putInt("setTowerHeightValue", length);
            editor.putBoolean("setTowerHeightUnitImperial", towerHeightImperial);
            editor.commit();

        } else {
            ((SwitchCompat) findViewById(R.id.towerHeight)).setChecked(false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("setTowerHeight", false);
            editor.commit();
        }
        updateMap();
        updateInfoText();
    }

    /**
     * Only DayOfYear and MinuteOfDay are handled. The button label names the mode now active, and
     * the seek bar re-reads its progress from solarState for that mode.
     */
    protected void setDisplayMode(SolarSettings.DisplayMode mode) {
        if (mode == SolarSettings.DisplayMode.DayOfYear) {
            solarState.setDisplayMode(mode);
            timeSeekBar.updateProgress();
            choiceButton.setText(getString(R.string.TagDayOfYear));
        }
        else  if (mode == SolarSettings.DisplayMode.MinuteOfDay) {
            solarState.setDisplayMode(mode);
            timeSeekBar.updateProgress();
            choiceButton.setText(getString(R.string.TagTimeOfDay));
        }

        timeSeekBar.updateProgress();
    }

    /**
     * Runs once the map fragment has a map; before that, updateMap and setLocked do little. The
     * bottom padding equals the mode button's height so the map centre sits above it, and the draw
     * view is shifted up by half that height so the overlay centre stays on the camera target.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setPadding(0, 0, 0, choiceButton.getHeight());
        drawView.setOffset(0, -choiceButton.getHeight() / 2);
        // Starts at the solarState location, tilted 30 degrees, at zoom 15, facing north.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(solarState.getLatLng())
                .tilt(30).zoom(15).bearing(0.0f)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setBuildingsEnabled(false);

        // While locked, a camera that settles more than 5 away from the origin, in
        // DistanceUtils.distance units, is sent back there and solarState is reset to the origin.
        // With compass mode on the return is an instant move; otherwise it is animated.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (locked) {
                    if (DistanceUtils.distance(map.getCameraPosition().target, originLatLng) > 5) {
                        solarState.setLatitude(originLatLng.latitude);
                        solarState.setLongitude(originLatLng.longitude);
                        if (compassDirection)
                            map.moveCamera(CameraUpdateFactory.newLatLng(solarState.getLatLng()));
                        else
                            map.animateCamera(CameraUpdateFactory.newLatLng(solarState.getLatLng()));
                        updateMap();
                    }
                }
            }
        });
        // Redraws the overlay on each camera step so it follows pans, zooms, tilts and rotations.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                updateMap();
            }
        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });
        // Draws once now, since the camera has just been placed.
        if (solarState.getCalendar() != null) updateMap();

        int layerType = prefs.getInt("setLayerType", 0);
        boolean useCompassDirection = prefs.getBoolean("setCompassDirection", true);
        setMapType(layerType);
        // Compass mode needs both the saved choice, on by default, and a working sensor. Checking
        // the switch afterward fires its listener only if its state changes, and that listener
        // saves the flag again.
        compassDirection = useCompassDirection && hasSensors;

        ((SwitchCompat) findViewById(R.id.compassDirection)).setChecked(compassDirection);

        // If the loaded feature flag is off, the switch is unchecked. If it is on, the switch is
        // left as the layout has it and the panel is rebuilt with the loaded height.
        towerHeightEnabled = prefs.getBoolean("setTowerHeight", false);
        towerHeight = prefs.getInt("setTowerHeightValue", 100);
        towerHeightImperial = prefs.getBoolean("setTowerHeightUnitImperial", false);
        if (!towerHeightEnabled) {
            ((SwitchCompat) findViewById(R.id.towerHeight)).setChecked(false);
        } else {
            updateMap();
            updateInfoText();
        }
    }

    /**
     * The flag is stored even before the map exists, but the gesture and camera changes happen
     * only once map is set. Locking disables panning and snaps solarState and the camera back to
     * originLatLng.
     */
    protected void setLocked(boolean isLocked) {
        locked = isLocked;
        if (map == null) return;
        if (locked) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            solarState.setLatitude(originLatLng.latitude);
            solarState.setLongitude(originLatLng.longitude);
            map.animateCamera(CameraUpdateFactory.newLatLng(solarState.getLatLng()));
            updateMap();

        } else map.getUiSettings().setScrollGesturesEnabled(true);
    }

    /**
     * Stores the combined value, so on a device without sensors false is saved whatever the switch
     * shows. onOrientationChanged reads this flag on each sensor update.
     */
    protected void applyCompassDirection(boolean b) {
        compassDirection = b && hasSensors;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("setCompassDirection", compassDirection);
        editor.commit();
    }

    protected void onTowerHeightToggled(boolean b) {
        // The feature stays off while the dialog is open. It turns on only when
        // onHeightSet receives a positive length.
        towerHeightEnabled = false;

        // Checking opens SetHeightDialog, whose result returns through onHeightSet; unchecking
        // saves the feature as off and redraws at once.
        if (b) {
            FragmentManager fm = getSupportFragmentManager();
            SetHeightDialog dialogFragment = new SetHeightDialog();
            dialogFragment.show(fm, "setHeightDialog");

        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("setTowerHeight", false);
            editor.commit();
            updateMap();
            updateInfoText();
        }
    }

    /**
     * Slides the tool rows in or out. Opening makes each group visible and moves its label and
     * control to slideOffset with a decelerating motion, staggered 0, 50, 100 and 150 ms per row;
     * the compass row appears only when a sensor exists. Closing slides the rows 1200 pixels right
     * with an accelerating motion without hiding them. The floating button shows a clear icon
     * while open and an add icon while closed.
     */
    protected void toggleMapTools() {

        if (!toolsExpanded) {
            findViewById(R.id.maptypeGroup).setVisibility(View.VISIBLE);
            findViewById(R.id.labelMapType).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).start();
            findViewById(R.id.buttonMapType).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).start();

            findViewById(R.id.lockpositionGroup).setVisibility(View.VISIBLE);
            findViewById(R.id.textView27).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).setStartDelay(50).start();
            findViewById(R.id.lockPosition).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).setStartDelay(50).start();
            findViewById(R.id.towerheightGroup).setVisibility(View.VISIBLE);
            findViewById(R.id.textView29).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).setStartDelay(100).start();
            findViewById(R.id.towerHeight).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).setStartDelay(100).start();
            if (hasSensors) {
                findViewById(R.id.compassdirectionGroup).setVisibility(View.VISIBLE);
                findViewById(R.id.textView28).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).setStartDelay(150).start();
                findViewById(R.id.compassDirection).animate().translationX(slideOffset).setInterpolator(new DecelerateInterpolator()).setStartDelay(150).start();
            }

            ((FloatingActionButton) findViewById(R.id.mapTools)).setImageResource(R.drawable.ic_clear_black_24dp);
        } else {
            findViewById(R.id.labelMapType).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).start();
            findViewById(R.id.buttonMapType).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).start();
            findViewById(R.id.textView27).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).setStartDelay(50).start();
            findViewById(R.id.lockPosition).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).setStartDelay(50).start();

            findViewById(R.id.textView29).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).setStartDelay(100).start();
            findViewById(R.id.towerHeight).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).setStartDelay(100).start();

            findViewById(R.id.textView28).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).setStartDelay(150).start();
            findViewById(R.id.compassDirection).animate().translationX(slideOffset + 1200).setInterpolator(new AccelerateInterpolator()).setStartDelay(150).start();
            ((FloatingActionButton) findViewById(R.id.mapTools)).setImageResource(R.drawable.ic_add_black_24dp);
        }
        // Flipped after the animations start, so the next tap takes the other branch.
        toolsExpanded = !toolsExpanded;
    }

    /**
     * Pushes the camera state and solarState to MapDrawView, returning at once until the map is
     * ready.
     */
    public void updateMap() {
        if (map == null) return;


        // When unlocked and the camera target is more than 100000 from the solarState location,
        // the location follows the camera and the panel is rebuilt. updateInfoText calls back into
        // this method, which now finds a distance of 0 and goes on to draw, so the recursion stops
        // after one round.
        if (!locked && DistanceUtils.distance(solarState.getLatLng(), map.getCameraPosition().target) > 100000) {
            solarState.setLatitude(map.getCameraPosition().target.latitude);
            solarState.setLongitude(map.getCameraPosition().target.longitude);
            updateInfoText();
            return;
        }

        MapDrawView.ScreenPoint point = drawView.getUnitPx();

        // groundDistance is the ground length spanned by one overlay unit: the distance between
        // the map points under screen x 0 and under x equal to the unit's pixel width, both at the
        // unit's pixel height.
        double groundDistance = DistanceUtils.distance(map.getProjection().fromScreenLocation(new Point(0, (int) point.y)), map.getProjection().fromScreenLocation(new Point((int) (point.x), (int) point.y)));
        if (towerHeightEnabled) {
            int towerMeters = towerHeight;
            // Feet become metres by a factor of 0.3048 and the fraction is dropped, so 100 ft
            // gives 30.
            if (towerHeightImperial) towerMeters = (int) ((float) towerHeight * 0.3048f);
            // Scale is tower height over the ground length of one unit, with the height raised to
            // at least 1; e.g. 30 over 60 gives 0.5. Without a tower height a fixed 0.5 is passed
            // instead.
            float scale = (float) (towerMeters < 1 ? 1 : towerMeters) / (float) groundDistance;


            drawView.setParameters(map.getCameraPosition().tilt, map.getCameraPosition().bearing, map.getCameraPosition().zoom, solarState.getCalendar(), solarState.getLatLng(), solarState.getBody(), scale);

        } else
            drawView.setParameters(map.getCameraPosition().tilt, map.getCameraPosition().bearing, map.getCameraPosition().zoom, solarState.getCalendar(), solarState.getLatLng(), solarState.getBody(), 0.5f);
    }

    /**
     * Time of the last handled sensor update, used to throttle onOrientationChanged.
     */
    long lastSensorTime = 0;

    /**
     * Turns the device heading into a camera bearing when compass mode is on. An update less than
     * 50 ms after the last handled one is dropped.
     */
    @Override
    public void onOrientationChanged() {
        if (System.currentTimeMillis() - lastSensorTime < 50) return; //20 Hz
        lastSensorTime = System.currentTimeMillis();
        int rotation = display.getRotation();
        float[] orientation = new float[3];
        // orientation[0] is the heading in radians; it is converted to degrees and corrected by
        // the magnetic declination.
        orientationSensor.getOrientation(orientation, SensorManager.AXIS_X, SensorManager.AXIS_Y);
        float azimuth = (float) Math.toDegrees(orientation[0]) + declination;
        // Adds the screen rotation so the bearing follows the top of the display; e.g. a heading
        // of 10 with ROTATION_270 gives -80.
        switch (rotation) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                azimuth += 90.0f;
                break;
            case Surface.ROTATION_180:
                azimuth += 180.0f;
                break;
            case Surface.ROTATION_270:
                azimuth -= 90.0f;
                break;
        }
        // Negative values are lifted by one full turn, so -80 becomes 280.
        if (azimuth < 0.0f) azimuth += 360.0f;
        if (compassDirection && map != null) {

            // Keeps target, tilt and zoom and changes only the bearing. moveCamera applies it
            // without animation, then updateMap redraws the overlay for the new bearing.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(map.getCameraPosition().target)
                    .tilt(map.getCameraPosition().tilt).zoom(map.getCameraPosition().zoom)
                    .bearing(azimuth)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            updateMap();
        }
    }

    enum SeekMode {MinuteOfDay, DayOfYear}

    ;

    /**
     * Reads the intent extras latitude, longitude, an optional altitude, a GregorianCalendar under
     * date, and skyObject. It builds solarState from them, wires all controls and parks the tool
     * rows off screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_older);

        infoText = (TextView) findViewById(R.id.textInfo);
        drawView = (MapDrawView) findViewById(R.id.mapDrawView);
        moonImage = (ImageView) findViewById(R.id.moonPhaseImage);


        skyObjectButton = (ImageButton) findViewById(R.id.skyObjectChoice);
        timeSeekBar = (SunSeekBar) findViewById(R.id.sunSeekBar);
        // The map arrives later through onMapReady.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Tries a rotation-vector sensor first and falls back to the accelerometer. If both
        // constructors throw, orientationSensor stays null and hasSensors false, which hides the
        // compass row and keeps compass mode off.
        try {
            orientationSensor = new RotationVectorSensor((SensorManager) getSystemService(Context.SENSOR_SERVICE), this);
            hasSensors = true;
        } catch (OrientationSensor.SensorUnavailableException e) {
            try {
                orientationSensor = new AccelerometerSensor((SensorManager) getSystemService(Context.SENSOR_SERVICE), this);
                hasSensors = true;
            } catch (OrientationSensor.AccelerometerNotFoundException e2) {
                hasSensors = false;
            }
        }

        display = getWindowManager().getDefaultDisplay();


        Bundle extras = getIntent().getExtras();
        double lat = extras.getDouble("latitude");
        double lon = extras.getDouble("longitude");
        originLatLng = new LatLng(lat, lon);
        solarState = new SolarSettings(lat, lon, extras.getDouble("altitude", 0.0), (GregorianCalendar) getIntent().getSerializableExtra("date"), SolarSettings.CelestialBody.Sun, SolarSettings.DisplayMode.MinuteOfDay);

        // Declination is computed once for the starting point, at 200 m above sea level and the
        // current time, and only when a sensor exists.
        if (hasSensors) {
            GeomagneticField geomagneticField = new GeomagneticField((float) lat, (float) lon, 200, System.currentTimeMillis());
            declination = geomagneticField.getDeclination();
        }


        // Any skyObject other than Sun, in any letter case, selects the moon.
        if (extras.getString("skyObject").equalsIgnoreCase("Sun")) {
            solarState.setBody(SolarSettings.CelestialBody.Sun);
            skyObjectButton.setImageResource(R.drawable.icon_sun);
        } else {
            solarState.setBody(SolarSettings.CelestialBody.Moon);
            skyObjectButton.setImageResource(R.drawable.icon_moon);
        }

        // Must come before the first updateInfoText so the first text already uses the calendar's
        // zone.
        dateFormat.setTimeZone(solarState.getCalendar().getTimeZone());


        updateInfoText();
        // The seek bar shares solarState and works out its date from it. Each progress change
        // copies that date back and rebuilds both the panel and the overlay.
        timeSeekBar.setStatus(solarState);
        timeSeekBar.updateProgress();
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                solarState.setCalendar(timeSeekBar.getDate());
                updateInfoText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Toggles between day-of-year and time-of-day scrubbing.
        choiceButton = (Button) findViewById(R.id.buttonChoice);
        choiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (solarState.getDisplayMode() == SolarSettings.DisplayMode.DayOfYear)
                    setDisplayMode(SolarSettings.DisplayMode.MinuteOfDay);
                else setDisplayMode(SolarSettings.DisplayMode.DayOfYear);

            }
        });
        ((ImageButton) findViewById(R.id.buttonMapType)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                // The list order must match the indices in setMapType. The picked index is applied
                // and saved as setLayerType for onMapReady to restore.
                CharSequence[] choices = new String[]{"Normal", "Satellite", "Terrain", "Hybrid"};


                builder.setTitle(R.string.MapsMapLayer);
                builder.setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setMapType(i);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("setLayerType", i);
                        editor.commit();

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        ((ImageButton) findViewById(R.id.skyObjectChoice)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps between the two bodies.
                if (solarState.getBody() == SolarSettings.CelestialBody.Moon) setBody(SolarSettings.CelestialBody.Sun);
                else setBody(SolarSettings.CelestialBody.Moon);
            }
        });
        ((FloatingActionButton) findViewById(R.id.mapTools)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMapTools();
            }
        });
        ((SwitchCompat) findViewById(R.id.lockPosition)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                setLocked(b);
            }
        });
        ((SwitchCompat) findViewById(R.id.compassDirection)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                applyCompassDirection(b);
            }
        });
        ((SwitchCompat) findViewById(R.id.towerHeight)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                onTowerHeightToggled(b);
            }
        });

        if (locked) map.getUiSettings().setScrollGesturesEnabled(false);
        // The switch listeners and onMapReady read prefs, which is set only from this point on.
        prefs = getPreferences(Context.MODE_PRIVATE);
        // Parks every tool row 1200 pixels right of slideOffset, so the first toggleMapTools call
        // slides them in.
        findViewById(R.id.labelMapType).animate().translationX(slideOffset + 1200).start();
        findViewById(R.id.buttonMapType).animate().translationX(slideOffset + 1200).start();
        findViewById(R.id.textView27).animate().translationX(slideOffset + 1200).start();
        findViewById(R.id.lockPosition).animate().translationX(slideOffset + 1200).start();

        findViewById(R.id.textView29).animate().translationX(slideOffset + 1200).start();
        findViewById(R.id.towerHeight).animate().translationX(slideOffset + 1200).start();

        findViewById(R.id.textView28).animate().translationX(slideOffset + 1200).start();
        findViewById(R.id.compassDirection).animate().translationX(slideOffset + 1200).start();
    }

    /**
     * Stops sensor updates while the activity is paused, and onResume starts them again. Both skip
     * this when no sensor could be built.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (orientationSensor != null)
            orientationSensor.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationSensor != null)
            orientationSensor.start();

    }
}
