/*
 * Checks the astronomy calculators against known worked values. Each test builds a calendar in a
 * fixed zone with the local helper, derives a Julian date from that same calendar, and passes both
 * to the sun, moon or season code. It then compares angles, clock times or months within a small
 * tolerance. Rise/set arrays are read at index 0 for rise and 2 for set. Twilight arrays are read
 * at 0 for the morning crossing and 1 for the evening one.
 */
package astro;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AstroTest {

    /**
     * Builds a calendar at an exact local time in the named zone; an unrecognised zone ID silently
     * gives GMT, so a typo shifts every expected time.
     */
    private static GregorianCalendar at(String zone, int year, int month, int day, int hour, int minute, int second) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(zone));
        // clear() first, so the milliseconds and other fields of the current time do not leak into
        // the value that the tight tolerances below depend on.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar;
    }

    // NREL SPA report example: Golden, Colorado, 2003-10-17 12:30:30 at UTC−7
    private static final GregorianCalendar GOLDEN = at("GMT-07:00", 2003, Calendar.OCTOBER, 17, 12, 30, 30);
    /**
     * Degrees, with west longitudes negative.
     */
    private static final double GOLDEN_LAT = 39.742476, GOLDEN_LON = -105.1786;

    @Test
    public void sunAzimuthAndZenithAngleWithoutRefraction() {
        // getAltitude here is the zenith angle, not the elevation: it is compared with the zenith
        // figure below, and elsewhere 90 minus it is taken as elevation.
        AzAlt sun = SolarCalculator.calculate(GOLDEN, GOLDEN_LAT, GOLDEN_LON, JulianDate.fromCalendar(GOLDEN));
        assertEquals(194.34024, sun.getAzimuth(), 0.005);
        // the report's 50.11162° includes 0.01633° of refraction
        assertEquals(50.11162 + 0.01633, sun.getAltitude(), 0.005);
    }

    @Test
    public void sunRiseTransitSetOfTheLocalDate() {
        GregorianCalendar[] times = SunTimes.getRiseSetTimes(GOLDEN, GOLDEN_LAT, GOLDEN_LON, JulianDate.fromCalendar(GOLDEN));
        // minuteOfDay gives minutes since local midnight, so 6 * 60 + 12 = 372 means 06:12,
        // checked to within one minute.
        assertEquals(6 * 60 + 12, minuteOfDay(times[0]), 1);
        // the report's 17:20:19 comes from its interpolating rise/set method; the sun's centre
        // passes −0.8333° at 17:18
        assertEquals(17 * 60 + 18, minuteOfDay(times[2]), 1);
        // The rise must fall on the calendar's own local date, the 17th, not on a neighbouring
        // day.
        assertEquals(17, times[0].get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void riseAndSetAtHighLatitudes() {
        // At these latitudes the sun crosses the horizon at a shallow angle, so a small error in
        // elevation moves the time by minutes; the two northern cities therefore get a two-minute
        // tolerance.
        GregorianCalendar stockholm = at("Europe/Stockholm", 2024, Calendar.JUNE, 21, 12, 0, 0);
        GregorianCalendar[] times = SunTimes.getRiseSetTimes(stockholm, 59.33, 18.07, JulianDate.fromCalendar(stockholm));
        assertEquals(3 * 60 + 30, minuteOfDay(times[0]), 1);
        assertEquals(22 * 60 + 8, minuteOfDay(times[2]), 1);
        GregorianCalendar trondheim = at("Europe/Oslo", 2024, Calendar.JUNE, 21, 12, 0, 0);
        assertEquals(3 * 60 + 2, minuteOfDay(SunTimes.getRiseSetTimes(trondheim, 63.43, 10.40, JulianDate.fromCalendar(trondheim))[0]), 2);
        GregorianCalendar tromso = at("Europe/Oslo", 2024, Calendar.JANUARY, 25, 12, 0, 0);
        assertEquals(10 * 60 + 4, minuteOfDay(SunTimes.getRiseSetTimes(tromso, 69.65, 18.96, JulianDate.fromCalendar(tromso))[0]), 2);
    }

    @Test
    public void twilightsOrderAroundRiseAndSet() {
        JulianDate jd = JulianDate.fromCalendar(GOLDEN);
        GregorianCalendar[] riseSet = SunTimes.getRiseSetTimes(GOLDEN, GOLDEN_LAT, GOLDEN_LON, jd);
        // The elevation comes first: −6 asks for the civil twilight crossings below the horizon,
        // +6 for crossings above it.
        GregorianCalendar[] civil = SunTimes.getTwilightTimes(-6, GOLDEN, GOLDEN_LAT, GOLDEN_LON, jd);
        GregorianCalendar[] golden = SunTimes.getTwilightTimes(6, GOLDEN, GOLDEN_LAT, GOLDEN_LON, jd);
        // Morning order is −6° crossing, then rise, then +6° crossing; the evening checks the same
        // three in reverse.
        assertTrue(civil[0].before(riseSet[0]) && riseSet[0].before(golden[0]));
        assertTrue(golden[1].before(riseSet[2]) && riseSet[2].before(civil[1]));
        // the elevation at a crossing is the one asked for
        assertEquals(-6, 90 - SolarCalculator.calculate(civil[0], GOLDEN_LAT, GOLDEN_LON, jd).getAltitude(), 0.01);
    }

    @Test
    public void polarDayAndNightHaveNoRiseOrSet() {
        // At 80° N the June midnight sun stands about 80 + 23.4 − 90 = 13.4° up, and the December
        // noon sun about −13.4°, below even −6°, so rise, set and both twilights come back null
        // instead of as times.
        for (int month : new int[]{Calendar.JUNE, Calendar.DECEMBER}) {
            GregorianCalendar day = at("UTC", 2020, month, 21, 12, 0, 0);
            GregorianCalendar[] times = SunTimes.getRiseSetTimes(day, 80, 0, JulianDate.fromCalendar(day));
            assertNull(times[0]);
            assertNull(times[2]);
            GregorianCalendar[] civil = SunTimes.getTwilightTimes(-6, day, 80, 0, JulianDate.fromCalendar(day));
            assertNull(civil[0]);
            assertNull(civil[1]);
        }
    }

    @Test
    public void juneSolsticeOf1962() {
        // Meeus, example 27.a: JDE 2437837.39245
        GregorianCalendar solstice = Seasons.summerSolstice(1962, 47, TimeZone.getTimeZone("UTC"));
        // Turns the UTC instant plus the date's delta T back into a dynamical-time day number, the
        // time scale the reference value uses.
        double jde = JulianDate.ephemerisDay(solstice.getTimeInMillis(), JulianDate.fromCalendar(solstice).getDeltaT());
        assertEquals(2437837.39245, jde, 0.0001);
    }

    @Test
    public void southernHemisphereSeasonsChangePlaces() {
        TimeZone sydney = TimeZone.getTimeZone("Australia/Sydney");
        assertEquals(Calendar.DECEMBER, Seasons.summerSolstice(2020, -33.9, sydney).get(Calendar.MONTH));
        assertEquals(Calendar.JUNE, Seasons.winterSolstice(2020, -33.9, sydney).get(Calendar.MONTH));
        assertEquals(Calendar.SEPTEMBER, Seasons.springEquinox(2020, -33.9, sydney).get(Calendar.MONTH));
        assertEquals(Calendar.MARCH, Seasons.autumnEquinox(2020, -33.9, sydney).get(Calendar.MONTH));
        // The zone is still Sydney's, but latitude 47 gives a March spring equinox, so the
        // hemisphere comes from the latitude, not from the zone.
        assertEquals(Calendar.MARCH, Seasons.springEquinox(2020, 47, sydney).get(Calendar.MONTH));
    }

    @Test
    public void moonPositionOf1992April12() {
        // Meeus, example 47.a
        double[] moon = MoonCalculator.geocentric(2448724.5);
        assertEquals(133.162655, moon[0], 0.000001);
        assertEquals(-3.229126, moon[1], 0.000001);
        assertEquals(368409.7, moon[2], 0.1);
    }

    @Test
    public void moonPhaseIsSignedByWaxingOrWaning() {
        // Meeus, example 48.a: illuminated fraction 0.6786 at 1992-04-12 0h TD, before the full moon
        GregorianCalendar waxing = at("UTC", 1992, Calendar.APRIL, 11, 23, 59, 1);
        // The fourth argument is 100 in every call here; phase is the illuminated fraction,
        // positive while waxing.
        assertEquals(0.6786, MoonCalculator.getMoonCoordinates(waxing, 0, 0, 100).phase, 0.0005);
        // after the full moon of 1992-04-17
        GregorianCalendar waning = at("UTC", 1992, Calendar.APRIL, 22, 0, 0, 0);
        // Five days after full the lit part is still over half, so a waning phase reads below
        // −0.5.
        assertTrue(MoonCalculator.getMoonCoordinates(waning, 0, 0, 100).phase < -0.5);
    }

    @Test
    public void moonRisesAndSetsAtTheHorizonOnTheLocalDate() {
        GregorianCalendar day = at("Europe/Zurich", 2020, Calendar.JUNE, 10, 12, 0, 0);
        MoonCalculator.MoonRiseSet riseSet = MoonCalculator.getMoonRiseSet(day, 47.37, 8.54, 100);
        assertTrue(riseSet.hasRise && riseSet.hasSet);
        for (GregorianCalendar time : new GregorianCalendar[]{riseSet.rise, riseSet.set}) {
            assertEquals(10, time.get(Calendar.DAY_OF_MONTH));
            // For the moon, altitude is the elevation in degrees, and both events sit at the
            // −0.8333° horizon on the 10th.
            assertEquals(-0.8333, MoonCalculator.getMoonCoordinates(time, 47.37, 8.54, 100).altitude, 0.01);
        }
        GregorianCalendar later = (GregorianCalendar) riseSet.rise.clone();
        later.add(Calendar.MINUTE, 10);
        // Ten minutes after the rise the moon is higher, which shows the rise is an upward
        // crossing and not the set.
        assertTrue(MoonCalculator.getMoonCoordinates(later, 47.37, 8.54, 100).altitude > -0.8333);
    }

    private static int minuteOfDay(GregorianCalendar time) {
        // A missing event fails here with a clear assertion instead of a null pointer in the
        // arithmetic.
        assertNotNull(time);
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }
}
