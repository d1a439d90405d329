/*
 * Checks how SettingsViewModel turns each setter call into the SolarSettings it publishes through
 * getSettingsData: a change of time zone, a new location and a chosen date. Each test builds a
 * fresh model and reads the published value after its calls.
 */
package com.tallenor.sunlocator.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewModelTest {

    @Test
    public void timeZoneKeepsTheInstantAndMovesTheWallClock() {
        SettingsViewModel model = new SettingsViewModel();
        GregorianCalendar noonUtc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the fields first, so the instant is exactly 12:00:00.000 and not the
        // current seconds and milliseconds.
        noonUtc.clear();
        noonUtc.set(2020, Calendar.JUNE, 1, 12, 0);
        model.setDate(noonUtc);
        SolarSettings before = model.getSettingsData().getValue();

        model.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));

        SolarSettings after = model.getSettingsData().getValue();
        // A new SolarSettings object is published rather than the earlier one being changed in
        // place.
        assertNotSame(before, after);
        assertEquals(noonUtc.getTimeInMillis(), after.getCalendar().getTimeInMillis());
        // 12:00 UTC on 1 June is 14:00 in Zurich, which is two hours ahead under summer time.
        assertEquals(14, after.getCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals("Europe/Zurich", after.getTimeZone().getID());
    }

    @Test
    public void locationClearsTheLabelAndMarksItSet() {
        SettingsViewModel model = new SettingsViewModel();
        model.setLocationWithLabel(1, 2, "Home");
        // setLocation is expected to wipe the label that setLocationWithLabel gave, leaving an
        // empty string.
        model.setLocation(47.4, 8.5);

        SolarSettings settings = model.getSettingsData().getValue();
        assertEquals("", settings.getLabel());
        assertTrue(settings.isLocationSet());
        assertEquals(47.4, settings.getLatitude(), 0);
        assertEquals(8.5, settings.getLongitude(), 0);
    }

    @Test
    public void dateTurnsOffCurrentTime() {
        SettingsViewModel model = new SettingsViewModel();
        // A new model starts in current-time mode.
        assertTrue(model.getSettingsData().getValue().isCurrent());
        model.setDate(new GregorianCalendar(2001, Calendar.MARCH, 3));
        assertFalse(model.getSettingsData().getValue().isCurrent());
    }
}
