/*
 * Rise and set, like twilight, come from Crossings sampling SolarCalculator.elevation over the
 * local date; only the transit is taken from SPA's own rise, transit and set routine.
 */
package astro;

import net.e175.klaus.solarpositioning.SPA;

import java.util.GregorianCalendar;

/**
 * Sun events of the calendar's local date, in the calendar's zone; null where an event does not
 * happen that day.
 */
public class SunTimes {

    /** {rise, transit, set}; rise and set with the sun's centre at −0.8333°, the transit from SPA. */
    public static GregorianCalendar[] getRiseSetTimes(GregorianCalendar date, double latitude, double longitude, JulianDate julianDate) {
        // −0.8333° allows for refraction and the sun's semi-diameter, so the crossing marks the
        // upper limb meeting the horizon.
        GregorianCalendar[] riseSet = getTwilightTimes(-0.8333, date, latitude, longitude, julianDate);
        GregorianCalendar transit = SPA.calculateSunriseTransitSet(date, latitude, longitude, julianDate.getDeltaT())[1];
        return new GregorianCalendar[]{riseSet[0], transit, riseSet[1]};
    }

    /**
     * {morning crossing rising through the elevation, evening crossing sinking through it}, the
     * elevation in degrees.
     */
    public static GregorianCalendar[] getTwilightTimes(double elevation, GregorianCalendar date, double latitude, double longitude, JulianDate julianDate) {
        final double deltaT = julianDate.getDeltaT();
        // ΔT is read once and reused for every sample of the day.
        return Crossings.find(date, elevation, t -> SolarCalculator.elevation(t, latitude, longitude, deltaT));
    }
}
