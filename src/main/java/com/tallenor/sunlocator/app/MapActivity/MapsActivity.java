/*
 * Shows a map around a place passed in by the starting intent, with an overlay view and a text
 * panel about the Sun or the Moon at that place: elevation, azimuth, moon phase and shadow length.
 * One SolarSettings object holds the place, time and chosen body. Camera moves, the navigation
 * view, the height dialog and the tool switches change it, or the flags beside it, and then call
 * updateInfo or updateOverlay, which read it back. updateInfo builds the text and then calls
 * updateOverlay, which moves the observation to the camera target and hands the camera tilt,
 * bearing and zoom to MapDrawView. In compass mode an orientation sensor, when one is found, turns
 * the map bearing, and the map type, compass mode and tower height are kept in the activity's
 * private preferences.
 */
package com.tallenor.sunlocator.app.MapActivity;

import android.app.AlertDialog;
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;

import com.tallenor.sunlocator.app.MoonIcon;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.app.SunNavigationView;
import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SolarCalculator;

import geo.DistanceUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import sensors.AccelerometerSensor;
import sensors.MagnetometerSensor;
import sensors.OrientationListener;
import sensors.OrientationSensor;

public class MapsActivity extends AppCompatActivity
        implements OnMapReadyCallback,
            SetHeightDialog.OnHeightSetListener, OrientationListener,
                    SunNavigationView.SunNavigationListener, OnMapsSdkInitializedCallback
{
    /**
     * Null until onMapReady runs; every method that touches the map either checks for null or is
     * reached only after the map exists.
     */
    private GoogleMap map;
    private OrientationSensor orientationSensor;
    /**
     * Location taken from the intent extras; locking the position always snaps the camera and
     * observation back here.
     */
    LatLng homeLocation = null;
    /**
     * Difference in degrees between magnetic and true north at the start location, added to the
     * sensor azimuth; stays 0 when no orientation sensor exists.
     */
    float declination = 0;
    /**
     * Shared state for place, calendar and chosen body; the navigation view is bound to this same
     * object, so its edits show up here.
     */
    SolarSettings observation = null;
    TextView infoText = null;
    ImageView moonPhaseImage = null;
    ImageButton skyObjectButton;
    MapDrawView drawView = null;
    SunNavigationView sunNavigationView;
    boolean hasSensors = false;
    boolean mapToolsOpen = false;
    /**
     * Base horizontal position of the tool panel; adding 1200 pushes each panel view off to the
     * side, and sliding back to this value shows it.
     */
    int panelOffset = 0;
    boolean locked = false;
    boolean compassDirection = false;
    boolean towerHeightEnabled = false;
    int towerHeight = 100;
    boolean towerHeightImperial = false;
    private SharedPreferences preferences;

    /**
     * Its time zone is set in onCreate to the observation calendar's zone, so the printed time
     * matches the place, not the device.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    Display display;
    /**
     * Wall-clock time of the last handled orientation event, used to drop events closer than 50 ms
     * apart.
     */
    long lastUpdate = 0;
    /**
     * Camera target saved in onOrientationChanged before the bearing change, so the observation
     * can be reset to that exact spot.
     */
    LatLng cameraTarget = null;

    /**
     * Returns azimuth and altitude for the current body, or null when the body is neither Sun nor
     * Moon.
     */
    private AzAlt getSkyPosition() {
        if(observation.getBody() == SolarSettings.CelestialBody.Sun) {
            AzAlt sunpos = SolarCalculator.calculate(observation.getCalendar(),
                    observation.getLatitude(), observation.getLongitude(), JulianDate.fromCalendar(observation.getCalendar()));
            // The Sun calculator's second value is subtracted from 90 before it is stored as
            // altitude; a value of 30 becomes 60.
            return new AzAlt(sunpos.getAzimuth(), 90 - sunpos.getAltitude());
        }
        else if(observation.getBody() == SolarSettings.CelestialBody.Moon) {
            MoonCalculator.MoonCoordinates mooncoord = MoonCalculator.getMoonCoordinates(observation.getCalendar(),
                    observation.getLatitude(), observation.getLongitude(), 100);
            return new AzAlt(mooncoord.azimuth, mooncoord.altitude);
        }
        else {
            return null;
        }
    }

    /**
     * Runs when the camera comes to rest. While locked, any drift of more than 5.0 from home (in
     * DistanceUtils.distance units) puts both observation and camera back on the home point.
     */
    private void recenterIfMoved() {
        if(locked && DistanceUtils.distance(map.getCameraPosition().target, homeLocation) > 5.0)
        {
            observation.setLatitude(homeLocation.latitude);
            observation.setLongitude(homeLocation.longitude);
            // In compass mode the jump is instant; otherwise the camera animates back.
            if(compassDirection) map.moveCamera(CameraUpdateFactory.newLatLng(observation.getLatLng()));
            else map.animateCamera(CameraUpdateFactory.newLatLng(observation.getLatLng()));
            updateOverlay();
        }
    }

    /**
     * Builds the info text from the observation (date, zone name, elevation, azimuth, then phase
     * or shadow data) and ends by refreshing the overlay, so text and drawing always come from the
     * same state.
     */
    private void updateInfo() {
        AzAlt skypos = getSkyPosition();
        // The zone's short name depends on whether daylight time applies at the observation time,
        // so summer and winter dates show different names.
        String info = dateFormat.format(observation.getCalendar().getTime()) + "\n"
                        + observation.getCalendar().getTimeZone().getDisplayName(observation.getCalendar().getTimeZone().inDaylightTime(observation.getCalendar().getTime()),TimeZone.SHORT);

        if(observation.getBody() == SolarSettings.CelestialBody.Sun) {
            // Sun elevations below -0.8333 degrees get the night tag; 0 or -0.5, for example, do
            // not.
            info = info + "\n" + this.getString(R.string.TagElevation) + ": " + String.format("%.1f",skypos.getAltitude()) + "°" +
                                (skypos.getAltitude() < -0.8333 ? " (" + this.getString(R.string.TagNight) + ")":"") +
                                "\n" + this.getString(R.string.MainAzimuth) + ": " + String.format("%.1f",skypos.getAzimuth()) + "°";
            moonPhaseImage.setImageResource(android.R.color.transparent);
        }
        else if(observation.getBody() == SolarSettings.CelestialBody.Moon) {
            MoonCalculator.MoonCoordinates mooncoords =
                    MoonCalculator.getMoonCoordinates(observation.getCalendar(), observation.getLatitude(), observation.getLongitude(), 100);
            // The Moon is tagged not visible as soon as its elevation drops below 0, with no
            // offset as used for the Sun.
            info = info + "\n" + this.getString(R.string.TagElevation) + ": " + String.format("%.1f",skypos.getAltitude()) + "°" +
                    (skypos.getAltitude() < 0 ? " (" + this.getString(R.string.TagNotVisible) + ")":"") +
                    "\n" + this.getString(R.string.MainAzimuth) + ": " + String.format("%.1f",skypos.getAzimuth()) + "°\n";
            // The phase sign chooses waning or waxing and its magnitude is the percentage; a phase
            // of -0.42 prints "42% (waning)".
            info = info + this.getString(R.string.TagMoonPhase) + ": " + String.format("%.0f",Math.abs(mooncoords.phase * 100)) + "% (" + this.getString(mooncoords.phase < 0 ? R.string.MoonWaning: R.string.MoonWaxing) + ")";

            moonPhaseImage.setImageBitmap(MoonIcon.renderMoonIcon(this, mooncoords.phase,
                    observation.getLatitude(), 100));
        }
        // Shadow figures appear only when the body is above the horizon, since the cotangent at 0
        // degrees or below has no useful length.
        if(skypos.getAltitude() > 0) {
            // Shadow length per unit of height is the cotangent of elevation: at 45 degrees it is
            // 1.00, and at 30 degrees it is about 1.73.
            double shadowratio = 1.0 / Math.tan(Math.toRadians(skypos.getAltitude()));
            if(!towerHeightEnabled)
                info = info + "\n" + this.getString(R.string.MainShadowRatio) + ": " + "1" +
                        ":" + String.format("%.2f",shadowratio);
            else {
                // With a tower height set, the shadow is ratio times height; 100 m at 30 degrees
                // elevation prints 173.2m.
                info = info + "\n" + this.getString(R.string.MapsSundialHeight) + ": " +
                        towerHeight + (towerHeightImperial ? "ft":"m") +
                        "\n" + this.getString(R.string.MapsSunDialShadow) + ": " +
                        String.format("%.1f",shadowratio*towerHeight) + (towerHeightImperial ? "ft":"m");
            }
        }
        else if(towerHeightEnabled) {
            // Below the horizon only the height line is shown, with no shadow length.
            info += "\n" + this.getString(R.string.MapsSundialHeight) + ": " +
                    towerHeight + (towerHeightImperial ? "ft":"m");
        }
        infoText.setText(info);
        updateOverlay();
    }

    /**
     * Maps the dialog index (Normal, Satellite, Terrain, Hybrid) to the GoogleMap type constants.
     * Any other index leaves the type unchanged.
     */
    private void setMapType(int type) {
        switch (type)
        {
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
     * A body other than Sun or Moon leaves the observation unchanged, but the text and overlay are
     * still refreshed.
     */
    private void setSkyObject(SolarSettings.CelestialBody body) {
        if(body == SolarSettings.CelestialBody.Moon) {
            ((ImageButton) findViewById(R.id.skyObjectChoice)).setImageResource(R.drawable.icon_moon);
            observation.setBody(body);
        }
        else if(body == SolarSettings.CelestialBody.Sun) {
            ((ImageButton) findViewById(R.id.skyObjectChoice)).setImageResource(R.drawable.icon_sun);
            observation.setBody(body);
        }
        updateInfo();
    }

    /**
     * Callback from SetHeightDialog. A positive height turns the tower height on and stores it
     * with its unit; zero or less turns the switch off and stores the feature as off.
     */
    @Override
    public void onHeightSet(int height, boolean imperial)
    {
        // Only a positive height is accepted; 0 falls to the branch that switches the feature off.
        if(height > 0) {
            towerHeightEnabled = true;
            towerHeight = height;
            towerHeightImperial = imperial;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("setTowerHeight", true);
            editor.putInt("setTowerHeightValue", height);
            editor.putBoolean("setTowerHeightUnitImperial", towerHeightImperial);
            editor.apply();
        }
        else
        {
            ((SwitchCompat) findViewById(R.id.towerHeight)).setChecked(false);
            // Unchecking the switch above also fires its listener, and so
            // setTowerHeightEnabled(false), if the switch was on.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("setTowerHeight", false);
            editor.apply();
        }
        updateOverlay();
        updateInfo();
    }

    /**
     * Sets up the map once it exists, hooks camera events to recentering and overlay updates, then
     * restores the saved map type, compass mode and tower height.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        // Bottom padding keeps the map's centre and controls above the navigation panel, and
        // padding moves the map's centre up by half its size. The draw view is shifted up by the
        // same half, so a 300 px panel gives an offset of -150.
        map.setPadding(0,0,0,sunNavigationView.getHeight());
        drawView.setOffset(0,sunNavigationView.getHeight() / -2);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(observation.getLatLng())
                .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                .zoom(15)                   // Sets the zoom
                .bearing(0)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setBuildingsEnabled(false);
        // Locked recentering waits until the camera stops, so a drag is not fought while it is in
        // progress.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                recenterIfMoved();
            }
        });
        // Each camera frame redraws the overlay, which also follows the observation to the new
        // camera target once it is more than 100 away.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                updateOverlay();
            }
        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {

            }
        });
        // The calendar comes from the intent, and the overlay needs it to draw.
        if (observation.getCalendar() != null)
            updateOverlay();

        int layertype = preferences.getInt("setLayerType", 0);
        boolean isCompassEnabled = preferences.getBoolean("setCompassDirection", true);
        setMapType(layertype);
        // Compass mode is on only if both the saved setting and an orientation sensor allow it;
        // setting the switch also runs setCompassEnabled, which writes the effective value back.
        compassDirection = isCompassEnabled && hasSensors;
        ((SwitchCompat) findViewById(R.id.compassDirection)).setChecked(compassDirection);
        towerHeightEnabled = preferences.getBoolean("setTowerHeight", false);
        towerHeight = preferences.getInt("setTowerHeightValue", 100);
        towerHeightImperial = preferences.getBoolean("setTowerHeightUnitImperial", false);
        // When the saved tower height is on, text and overlay are redrawn with the stored height.
        // When it is off, the switch is cleared.
        if(!towerHeightEnabled) ((SwitchCompat) findViewById(R.id.towerHeight)).setChecked(false);
        else {
            updateOverlay();
            updateInfo();
        }
    }

    /**
     * Called once the Maps SDK has chosen a renderer; only logs which one is in use.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                System.out.println("MapsDemo --- The latest version of the renderer is used.");
                break;
            case LEGACY:
                System.out.println("MapsDemo --- The legacy version of the renderer is used.");
                break;
        }
    }

    /**
     * Callback from the bound navigation view after it changes the shared observation; updateInfo
     * re-derives both text and overlay from it.
     */
    @Override
    public void onChanged() {
        updateInfo();
    }

    /**
     * Turns device heading into map bearing while compass mode is on, at most once every 50 ms.
     */
    @Override
    public void onOrientationChanged() {
        if(System.currentTimeMillis() - lastUpdate < 50) return; // update at most every 50 ms
        lastUpdate = System.currentTimeMillis();

        int rot = display.getRotation();
        float[] orientation = new float[3];
        orientationSensor.getOrientation(orientation, SensorManager.AXIS_X, SensorManager.AXIS_Y);
        // Sensor azimuth in degrees plus magnetic declination gives a heading from true north.
        float rotation = (float)Math.toDegrees(orientation[0]) + declination;
        // The screen's rotation from its natural orientation is added so the bearing follows the
        // device, not the screen; Surface.ROTATION_0 adds nothing.
        switch (rot)
        {
            case Surface.ROTATION_90:
                rotation += 90;
                break;
            case Surface.ROTATION_180:
                rotation += 180;
                break;
            case Surface.ROTATION_270:
                rotation += -90;
                break;
        }
        // One wrap into 0 to 360: a heading of 10 plus declination 2 on a ROTATION_270 screen
        // gives -78, stored as 282.
        if(rotation < 0) rotation = 360 + rotation;
        if(compassDirection && map != null) {

            // The target is copied before the bearing change, so observation and camera can be put
            // back on the same point afterwards.
            cameraTarget = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

            // Move camera.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(map.getCameraPosition().target)
                    .tilt(this.map.getCameraPosition().tilt)
                    .zoom(this.map.getCameraPosition().zoom)
                    .bearing(rotation)
                    .build();

            // Only the bearing changes; target, tilt and zoom are carried over from the current
            // camera.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            observation.setLatitude(cameraTarget.latitude);
            observation.setLongitude(cameraTarget.longitude);
            map.moveCamera(CameraUpdateFactory.newLatLng(observation.getLatLng()));
            updateOverlay();
        }
    }

    /**
     * Reads the place, date and body from the intent, picks an orientation sensor, wires every
     * control, and parks the tool panel off-screen. The map itself arrives later through
     * onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the Maps SDK for its legacy renderer and reports the choice to
        // onMapsSdkInitialized.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);
        setContentView(R.layout.activity_maps);

        infoText = (TextView) findViewById(R.id.textInfo);
        drawView = (MapDrawView) findViewById(R.id.mapDrawView);
        moonPhaseImage = (ImageView) findViewById(R.id.moonPhaseImage);
        skyObjectButton = (ImageButton) findViewById(R.id.skyObjectChoice);

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Tries an accelerometer-based sensor first and falls back to a magnetometer-based one. If
        // both constructors throw, hasSensors stays false and compass mode can never be turned on.
        try {
            orientationSensor = new AccelerometerSensor((SensorManager) this.getSystemService(SENSOR_SERVICE), this);
            this.hasSensors = true;
        } catch(OrientationSensor.AccelerometerNotFoundException exception) {
            try {
                orientationSensor = new MagnetometerSensor((SensorManager) this.getSystemService(SENSOR_SERVICE), this);
                this.hasSensors = true;
            } catch (OrientationSensor.MagnetometerNotFoundException exception1) {
                this.hasSensors = false;
            }
        }
        display = getWindowManager().getDefaultDisplay();

        Bundle extras = getIntent().getExtras();
        // The intent must carry latitude, longitude, a GregorianCalendar under "date" and a
        // "skyObject" string; altitude defaults to 0.
        double latitude = extras.getDouble("latitude");
        double longitude = extras.getDouble("longitude");
        double altitude = extras.getDouble("altitude",0);
        GregorianCalendar date = (GregorianCalendar)getIntent().getSerializableExtra("date");
        homeLocation = new LatLng(latitude, longitude);
        cameraTarget = new LatLng(latitude, longitude);
        observation = new SolarSettings(latitude, longitude, altitude, date,
                SolarSettings.CelestialBody.Sun, SolarSettings.DisplayMode.MinuteOfDay);

        if(hasSensors) declination = new GeomagneticField((float)latitude,
                (float)longitude, 200,
                System.currentTimeMillis()).getDeclination();
        // Any skyObject value other than "Sun" (ignoring case) selects the Moon.
        if(extras.getString("skyObject").equalsIgnoreCase("Sun")) {
            observation.setBody(SolarSettings.CelestialBody.Sun);
            skyObjectButton.setImageResource(R.drawable.icon_sun);
        }
        else {
            observation.setBody(SolarSettings.CelestialBody.Moon);
            skyObjectButton.setImageResource(R.drawable.icon_moon);
        }

        dateFormat.setTimeZone(observation.getCalendar().getTimeZone());

        // The map is still null here, so this call sets only the text; updateOverlay returns early
        // until onMapReady.
        updateInfo();

        ((ImageButton) findViewById(R.id.buttonMapType)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);

                // The item order must match the case order in setMapType, since the chosen index
                // is passed to it and saved as "setLayerType".
                CharSequence[] mapTypes = {"Normal", "Satellite", "Terrain", "Hybrid"};
                builder.setTitle(R.string.MapsMapLayer);
                builder.setItems(mapTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setMapType(which);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("setLayerType",which);
                        editor.apply();
                    }
                });

                builder.create().show();
            }
        });

        ((ImageButton) findViewById(R.id.skyObjectChoice)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press toggles between Sun and Moon; any other body becomes Moon.
                setSkyObject(observation.getBody() ==
                        SolarSettings.CelestialBody.Moon ? SolarSettings.CelestialBody.Sun :
                        SolarSettings.CelestialBody.Moon);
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
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLocked(isChecked);
            }
        });

        ((SwitchCompat) findViewById(R.id.compassDirection)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCompassEnabled(isChecked);
            }
        });

        ((SwitchCompat) findViewById(R.id.towerHeight)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTowerHeightEnabled(isChecked);
            }
        });

        if(locked) map.getUiSettings().setScrollGesturesEnabled(false);

        // Preferences are first used by the listeners above and by onMapReady, both of which run
        // after onCreate returns.
        preferences = getPreferences(android.content.Context.MODE_PRIVATE);
        sunNavigationView = (SunNavigationView) findViewById(R.id.sunnavigationview);
        // The navigation view gets the same observation object, so its changes reach this activity
        // through onChanged.
        sunNavigationView.bind(this,observation,true);

        // Every tool-panel view starts 1200 to the side of its base position so the panel is
        // hidden until toggleMapTools opens it.
        findViewById(R.id.labelMapType).animate().translationX(panelOffset+1200).start();
        findViewById(R.id.buttonMapType).animate().translationX(panelOffset + 1200).start();
        findViewById(R.id.textView27).animate().translationX(panelOffset + 1200).start();
        findViewById(R.id.lockPosition).animate().translationX(panelOffset + 1200).start();
        findViewById(R.id.textView29).animate().translationX(panelOffset + 1200).start();
        findViewById(R.id.towerHeight).animate().translationX(panelOffset + 1200).start();
        findViewById(R.id.textView28).animate().translationX(panelOffset + 1200).start();
        findViewById(R.id.compassDirection).animate().translationX(panelOffset + 1200).start();
    }

    /**
     * The sensor is stopped while the activity is paused and restarted in onResume, so heading
     * events only arrive while it is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(this.orientationSensor != null)
            this.orientationSensor.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.orientationSensor != null)
            this.orientationSensor.start();
    }

    /**
     * The stored value is the effective one, so without sensors false is saved even if the switch
     * was turned on.
     */
    protected void setCompassEnabled(boolean value) {
        compassDirection = value && hasSensors;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("setCompassDirection",compassDirection);
        editor.apply();
    }

    /**
     * Turning the switch on only opens the height dialog; the feature stays off until onHeightSet
     * gets a positive height. Turning it off saves that at once and redraws.
     */
    protected void setTowerHeightEnabled(boolean value) {
        towerHeightEnabled = false;
        if(value) {
            FragmentManager f = getSupportFragmentManager();
            SetHeightDialog setHeightFragment = new SetHeightDialog();
            setHeightFragment.show(f,"setHeightDialog");

        }
        else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("setTowerHeight", false);
            editor.apply();
            updateOverlay();
            updateInfo();
        }
    }

    /**
     * The flag is stored even before the map exists. With a map, locking disables panning and
     * snaps observation and camera to home, and unlocking only re-enables panning.
     */
    protected void setLocked(boolean value) {
        locked = value;
        if(map == null) return;
        if(value) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            observation.setLatitude(homeLocation.latitude);
            observation.setLongitude(homeLocation.longitude);
            map.animateCamera(CameraUpdateFactory.newLatLng(observation.getLatLng()));
            updateOverlay();
        }
        else map.getUiSettings().setScrollGesturesEnabled(true);
    }

    /**
     * Slides the tool views in with delays of 0, 50, 100 and 150 ms per row, or back out the same
     * way, and swaps the button icon. The compass row is shown only when a sensor exists.
     */
    protected void toggleMapTools() {
        if(!mapToolsOpen) {
            findViewById(R.id.labelMapType).animate().translationX(panelOffset).
                    setInterpolator(new DecelerateInterpolator()).start();
            findViewById(R.id.buttonMapType).animate().translationX(panelOffset).
                    setInterpolator(new DecelerateInterpolator()).start();
            findViewById(R.id.textView27).animate().translationX(panelOffset).
                    setInterpolator(new DecelerateInterpolator()).setStartDelay(50).start();
            findViewById(R.id.lockPosition).animate().translationX(panelOffset).
                    setInterpolator(new DecelerateInterpolator()).setStartDelay(50).start();
            findViewById(R.id.textView29).animate().translationX(panelOffset).
                    setInterpolator(new DecelerateInterpolator()).setStartDelay(100).start();
            findViewById(R.id.towerHeight).animate().translationX(panelOffset).
                    setInterpolator(new DecelerateInterpolator()).setStartDelay(100).start();
            if(hasSensors) {
                findViewById(R.id.compassdirectionGroup).setVisibility(View.VISIBLE);
                findViewById(R.id.textView28).animate().translationX(panelOffset).
                        setInterpolator(new DecelerateInterpolator()).setStartDelay(150).start();
                findViewById(R.id.compassDirection).animate().translationX(panelOffset).
                        setInterpolator(new DecelerateInterpolator()).setStartDelay(150).start();
            }
            ((FloatingActionButton) findViewById(R.id.mapTools)).setImageResource(R.drawable.ic_clear_black_24dp);
        }
        else {
            findViewById(R.id.labelMapType).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).start();
            findViewById(R.id.buttonMapType).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).start();
            findViewById(R.id.textView27).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).setStartDelay(50).start();
            findViewById(R.id.lockPosition).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).setStartDelay(50).start();
            findViewById(R.id.textView29).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).setStartDelay(100).start();
            findViewById(R.id.towerHeight).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).setStartDelay(100).start();
            // Closing moves the compass row out even when it was never shown, which leaves it
            // off-screen either way.
            findViewById(R.id.textView28).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).setStartDelay(150).start();
            findViewById(R.id.compassDirection).animate().translationX(panelOffset + 1200).
                    setInterpolator(new AccelerateInterpolator()).setStartDelay(150).start();
            ((FloatingActionButton) findViewById(R.id.mapTools)).setImageResource(R.drawable.ic_add_black_24dp);
        }
        // The flag flips after the animations start, so the next press takes the other branch.
        mapToolsOpen = !mapToolsOpen;
    }

    /**
     * Keeps the observation on the camera target and redraws the overlay for it, passing a
     * height-to-ground-distance ratio when a tower height is set.
     */
    public void updateOverlay() {
        if (map == null) return;
        double distance = DistanceUtils.distance(observation.getLatLng(), map.getCameraPosition().target);

        // Camera moves of 100 or less (in DistanceUtils.distance units) keep the old observation
        // point, so small pans do not change the place.
        if(distance > 100) {
            observation.setLatitude(map.getCameraPosition().target.latitude);
            observation.setLongitude(map.getCameraPosition().target.longitude);
        }

        // After a jump of more than 100000 while unlocked, the text is rebuilt for the new place.
        // That call comes back here, and because the observation has just been moved to the
        // target, the distance is near zero and this branch is not taken again.
        if(!locked && distance > 100000) {
            updateInfo();
            return;
        }
        MapDrawView.PixelPoint screenBottom = drawView.getUnitPx();

        // The bottom screen row from x 0 to the unit width is projected to map coordinates, and
        // the distance between the two ends gives the ground length of that span.
        LatLng bottomLeft = map.getProjection().fromScreenLocation(new Point(0, (int) screenBottom.y));
        LatLng bottomRight = map.getProjection().fromScreenLocation(new Point((int) screenBottom.x, (int) screenBottom.y));

        double groundDistance = DistanceUtils.distance(bottomLeft, bottomRight);
        if(towerHeightEnabled) {
            int usedHeight = towerHeight;
            if(towerHeightImperial) {
                // Feet are turned into metres and truncated to an integer, so 10 ft becomes 3 m;
                // the clamp below keeps any result of at least 1.
                usedHeight = (int)(towerHeight * 0.3048f);
            }
            if(usedHeight < 1) usedHeight = 1;

            // The ratio is height divided by ground span; a 100 m tower over a 400 m span gives
            // 0.25.
            float pixelMeters = (float)usedHeight / (float)groundDistance;
            drawView.update(map.getCameraPosition().tilt,
                    map.getCameraPosition().bearing,map.getCameraPosition().zoom,observation.getCalendar(),observation.getLatLng(),
                        observation.getBody(),pixelMeters);
        }

        else drawView.update(map.getCameraPosition().tilt,
                map.getCameraPosition().bearing,map.getCameraPosition().zoom,observation.getCalendar(),observation.getLatLng(),
                observation.getBody(),0.5f);
    }
}
