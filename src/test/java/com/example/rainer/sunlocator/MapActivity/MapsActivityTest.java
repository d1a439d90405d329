/*
 * Opens the map screen for the sun in Zurich and checks that the draw view's sunrise time and
 * azimuth equal the calculators' values. It then moves the view to another place and minute and
 * expects a new rise time. Last, it turns on tower height, picks 30 m in the dialog and checks the
 * shadow-length text.
 */
package com.example.rainer.sunlocator.MapActivity;

import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.LatLng;
import com.tallenor.sunlocator.app.MapActivity.SetHeightDialog;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.JulianDate;
import astro.SunTimes;
import astro.SolarCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    private static final double LAT = 47.37, LON = 8.54;

    @Test
    public void drawsTheRiseAndSetLinesAndTheTowerShadow() {
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        date.clear();
        date.set(2021, Calendar.MAY, 20, 15, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("date", (GregorianCalendar) date.clone()).putExtra("latitude", LAT)
                .putExtra("longitude", LON).putExtra("altitude", 400.0).putExtra("skyObject", "Sun");
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        MapDrawView drawView = activity.findViewById(R.id.mapDrawView);
        GregorianCalendar[] riseSet = SunTimes.getRiseSetTimes(date, LAT, LON, JulianDate.fromCalendar(date));
        // Calendar equality compares the instant and the calendar's settings such as the zone, so
        // the draw view must keep a matching calendar, not just the same time.
        assertEquals(riseSet[0], drawView.riseTime);
        assertEquals(SolarCalculator.calculate(riseSet[0], LAT, LON, JulianDate.fromCalendar(riseSet[0])).getAzimuth(),
                drawView.risePosition.getAzimuth(), 0.01);

        // a minute later at another place: the rise is that place's
        GregorianCalendar later = (GregorianCalendar) date.clone();
        later.add(Calendar.MINUTE, 1);
        // Moves the place 10° north and the time one minute on, with the sun as the body.
        drawView.setParameters(0, 0, 0, later, new LatLng(LAT + 10, LON), SolarSettings.CelestialBody.Sun, 0.5f);
        // The rise must be computed again for the new latitude, not kept from the first place.
        assertEquals(SunTimes.getRiseSetTimes(later, LAT + 10, LON, JulianDate.fromCalendar(later))[0], drawView.riseTime);

        ((SwitchCompat) activity.findViewById(R.id.towerHeight)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog exists only after the switch's change has been processed by the looper idle
        // above.
        SetHeightDialog dialog = (SetHeightDialog) activity.getSupportFragmentManager().findFragmentByTag("setHeightDialog");
        ((NumberPicker) dialog.getDialog().findViewById(R.id.numberPicker)).setValue(30);
        dialog.getDialog().findViewById(R.id.setHeightOk).performClick();
        String info = ((TextView) activity.findViewById(R.id.textInfo)).getText().toString();
        // Turns the zenith angle into elevation; the shadow is height / tan(elevation), so at 45°
        // a 30 m tower casts 30.0 m, printed with one decimal.
        double elevation = 90 - SolarCalculator.calculate(date, LAT, LON, JulianDate.fromCalendar(date)).getAltitude();
        assertTrue(info, info.contains(String.format("Shadow length: %.1fm", 30 / Math.tan(Math.toRadians(elevation)))));
    }
}
