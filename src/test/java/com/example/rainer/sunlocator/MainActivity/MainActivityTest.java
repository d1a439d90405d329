/*
 * Walks the main screen end to end: choose a place through the map chooser, then set a date and
 * time with a shared helper. The texts for sunset, day length and moon are then compared with the
 * astronomy calculators' values, and the sun card must open the map screen. The JVM default zone
 * is set before the activity is built, so the screen's times and the expected ones are in the same
 * zone.
 */
package com.example.rainer.sunlocator.MainActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.example.rainer.sunlocator.MapActivity.MapsActivity;
import com.tallenor.sunlocator.app.MainActivity2.ChooseFromMapActivity;
import com.tallenor.sunlocator.app.MainActivity2.ui.home.MainScreen;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.JulianDate;
import astro.MoonCalculator;
import astro.SunTimes;

import static com.tallenor.sunlocator.app.MainActivity2.ui.home.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheSunAndMoonForThePlaceFromTheChooserAndTheChosenTime() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreen.idle();
        // null stands in for the clicked view; the next started intent must be the map chooser.
        activity.getLocationMap(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChooseFromMapActivity.class.getName(), chooser.getComponent().getClassName());
        // Returns the chosen place under the name, lat and long keys, as if the chooser had
        // finished with OK.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("name", "Zurich").putExtra("lat", 47.3769).putExtra("long", 8.5417));

        // A helper from another test class sets the date and time through the activity's own
        // setter methods.
        com.tallenor.sunlocator.app.MainActivity.MainActivityTest.pickMidsummerMorning(activity, activity::setDate, activity::setTime);

        View screen = activity.findViewById(android.R.id.content);
        assertEquals("Zurich\nLat: 47.3769\nLon: 8.5417", text(screen, R.id.textLocation));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_card_sun).getVisibility());
        GregorianCalendar morning = activity.calendar;
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        hours.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        GregorianCalendar[] riseSet = SunTimes.getRiseSetTimes(morning, 47.3769, 8.5417, JulianDate.fromCalendar(morning));
        // Only the HH:mm of sunset in Zurich time and the azimuth prefix are compared; the first
        // argument prints the real text on failure.
        assertTrue(text(screen, R.id.sunset), text(screen, R.id.sunset).startsWith(hours.format(riseSet[2].getTime()) + " [Azi: "));
        // "15h 5" accepts any day length whose minutes start with 5, keeping the check loose.
        assertTrue(text(screen, R.id.summerSolstice).contains("Day length: 15h 5"));
        MoonCalculator.MoonCoordinates moon = MoonCalculator.getMoonCoordinates(morning, 47.3769, 8.5417, 100);
        assertEquals(String.format("%.1f°", moon.azimuth), text(screen, R.id.moonAzi));
        // On this morning the phase is positive, so it is printed without a sign as a waxing
        // percentage.
        assertEquals(String.format("%.0f%% (waxing)", 100 * moon.phase), text(screen, R.id.moonPhase));
        assertNotNull(((ImageView) activity.findViewById(R.id.daynightimage)).getDrawable());

        // The sun card's child tagged "Sun" must start the map screen, passing the chosen
        // latitude.
        activity.findViewById(R.id.output_card_sun).findViewWithTag("Sun").performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(47.3769, map.getDoubleExtra("latitude", 0), 1e-9);
    }
}
