/*
 * Thin wrapper over the solarpositioning library's SPA, called with observer height 0 and a ΔT
 * from the caller; calculate passes the raw angles on, while elevation turns the zenith angle into
 * height above the horizon.
 */
package astro;

import net.e175.klaus.solarpositioning.AzimuthZenithAngle;
import net.e175.klaus.solarpositioning.SPA;

import java.util.GregorianCalendar;

/**
 * Topocentric position of the sun (NREL SPA, no refraction).
 */
public class SolarCalculator {

    /** Azimuth in degrees from north, clockwise, and the ZENITH angle in the second slot. */
    public static AzAlt calculate(GregorianCalendar date, double latitude, double longitude, JulianDate julianDate) {
        AzimuthZenithAngle position = SPA.calculateSolarPosition(date, latitude, longitude, 0, julianDate.getDeltaT());
        return new AzAlt(position.getAzimuth(), position.getZenithAngle());
    }

    /** Elevation above the horizon in degrees. */
    static double elevation(GregorianCalendar date, double latitude, double longitude, double deltaT) {
        // A zenith angle of 120° gives −30°.
        return 90 - SPA.calculateSolarPosition(date, latitude, longitude, 0, deltaT).getZenithAngle();
    }
}
