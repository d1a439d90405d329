/*
 * Tests the map screen started with a date, position, altitude and sky object in its intent. It
 * checks the info text and the draw view's rise, set and position, and how the view updates for
 * another place. It also covers the map type dialog, the position lock, the sun and moon switch,
 * the stored tower height and the height dialog in metres and feet. launch() stores the date it
 * used, so tests can compute the expected values from it.
 */
package com.tallenor.sunlocator.app.MapActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.AzAlt;
import astro.JulianDate;
import astro.SunTimes;
import astro.SolarCalculator;
import geo.DistanceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /**
     * The same coordinates that are passed as the intent's latitude and longitude.
     */
    private static final double LAT = 47.37, LON = 8.54;
    /**
     * Set by launch() and shared with the test that called it.
     */
    private GregorianCalendar date;

    private MapsActivity launch() {
        date = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        date.clear();
        date.set(2021, Calendar.MAY, 20, 15, 0);
        // A clone is passed, so nothing done to the extra can change the test's own date.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("date", (GregorianCalendar) date.clone()).putExtra("latitude", LAT)
                .putExtra("longitude", LON).putExtra("altitude", 400.0).putExtra("skyObject", "Sun");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // Runs work the activity posted during setup before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String info(MapsActivity activity) {
        return ((TextView) activity.findViewById(R.id.textInfo)).getText().toString();
    }

    @Test
    public void showsThePositionAndDrawsTheLinesForThePlace() {
        MapsActivity activity = launch();
        AzAlt sun = SolarCalculator.calculate(date, LAT, LON, JulianDate.fromCalendar(date));
        // The elevation is expected as 90 minus getAltitude(); for example, a value of 30 would
        // read "Elevation: 60.0°".
        assertTrue(info(activity), info(activity).contains(String.format("Elevation: %.1f°", 90 - sun.getAltitude())));
        assertTrue(info(activity), info(activity).contains(String.format("Azimuth: %.1f°", sun.getAzimuth())));

        MapDrawView drawView = activity.findViewById(R.id.mapDrawView);
        GregorianCalendar[] riseSet = SunTimes.getRiseSetTimes(date, LAT, LON, JulianDate.fromCalendar(date));
        // Index 0 of the result is the rise and index 2 is the set.
        assertEquals(riseSet[0], drawView.riseTime);
        assertEquals(riseSet[2], drawView.setTime);
        assertEquals(sun.getAzimuth(), drawView.currentPosition.getAzimuth(), 1e-9);
        assertEquals(LAT, drawView.location.latitude, 1e-9);

        // a minute later at another place: the rise is that place's
        GregorianCalendar later = (GregorianCalendar) date.clone();
        later.add(Calendar.MINUTE, 1);
        // Moving 10° north and one minute later must recompute the rise for the new place.
        drawView.update(0, 0, 0, later, new LatLng(LAT + 10, LON), SolarSettings.CelestialBody.Sun, 1);
        assertEquals(SunTimes.getRiseSetTimes(later, LAT + 10, LON, JulianDate.fromCalendar(later))[0], drawView.riseTime);
    }

    @Test
    public void mapTypeLockAndBodySwitchActOnTheMap() {
        MapsActivity activity = launch();
        // Read by reflection because the activity keeps the map in a private field.
        GoogleMap map = ReflectionHelpers.getField(activity, "map");

        activity.findViewById(R.id.buttonMapType).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the second entry of the type dialog must set the map type to 2.
        shadowOf(types).clickOnItem(1);
        assertEquals(2, (int) ReflectionHelpers.getField(map, "mapType"));

        ((SwitchCompat) activity.findViewById(R.id.lockPosition)).setChecked(true);
        // 0.01° of latitude is about 1.1 km, so staying under 5 afterwards shows the lock pulled
        // the camera back to the position.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT + 0.01, LON)));
        assertTrue(DistanceUtils.distance(map.getCameraPosition().target, new LatLng(LAT, LON)) < 5);

        // Switching from the sun to the moon adds the moon phase to the info text.
        activity.findViewById(R.id.skyObjectChoice).performClick();
        assertTrue(info(activity), info(activity).contains("Moon phase: "));
    }

    @Test
    public void aStoredTowerIsScaledToTheLaidOutMap() {
        // Preferences are stored under the activity's class name, so the tower is already on when
        // the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MapsActivity.class.getName(), Context.MODE_PRIVATE).edit()
                .putBoolean("setTowerHeight", true).putInt("setTowerHeightValue", 30).commit();
        MapsActivity activity = launch();
        MapDrawView drawView = activity.findViewById(R.id.mapDrawView);
        float scale = drawView.scale;
        // Recomputing the overlay on the laid-out map must keep the scale found at start.
        activity.updateOverlay();
        assertEquals(drawView.scale, scale, 1e-6);
    }

    @Test
    public void theHeightDialogReturnsMetresAndFeet() {
        MapsActivity activity = launch();
        ((SwitchCompat) activity.findViewById(R.id.towerHeight)).setChecked(true);
        // Idles so the dialog fragment is committed and can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        SetHeightDialog dialog = (SetHeightDialog) activity.getSupportFragmentManager().findFragmentByTag("setHeightDialog");
        ((NumberPicker) dialog.getDialog().findViewById(R.id.numberPicker)).setValue(30);
        // With the unit switch off, the picker value is read as metres.
        dialog.getDialog().findViewById(R.id.setHeightOk).performClick();
        assertTrue(info(activity), info(activity).contains("Tower height: 30m"));

        ((SwitchCompat) activity.findViewById(R.id.towerHeight)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.towerHeight)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (SetHeightDialog) activity.getSupportFragmentManager().findFragmentByTag("setHeightDialog");
        ((SwitchCompat) dialog.getDialog().findViewById(R.id.unitSwitch)).setChecked(true);
        ((NumberPicker) dialog.getDialog().findViewById(R.id.numberPicker)).setValue(15000);
        dialog.getDialog().findViewById(R.id.setHeightOk).performClick();
        assertTrue(info(activity), info(activity).contains("Tower height: 15000ft"));

        // the dialog opens again on the stored height in feet
        ((SwitchCompat) activity.findViewById(R.id.towerHeight)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.towerHeight)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (SetHeightDialog) activity.getSupportFragmentManager().findFragmentByTag("setHeightDialog");
        // Reopening restores the stored value and its unit, so the picker shows 15000 again.
        assertEquals(15000, ((NumberPicker) dialog.getDialog().findViewById(R.id.numberPicker)).getValue());
    }
}
