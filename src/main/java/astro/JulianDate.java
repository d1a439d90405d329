/*
 * Estimates ΔT once for a calendar through the solarpositioning library, and turns Unix
 * milliseconds plus ΔT into a Julian Ephemeris Day.
 */
package astro;

import net.e175.klaus.solarpositioning.DeltaT;

import java.util.GregorianCalendar;

/**
 * Carries ΔT (TT − UT, seconds) for a calendar's decimal year (Espenak–Meeus polynomials). The
 * calculators take the instant from their calendar argument and only ΔT from here.
 */
public class JulianDate {
    private final double deltaT;

    private JulianDate(double deltaT) {
        this.deltaT = deltaT;
    }

    public static JulianDate fromCalendar(GregorianCalendar calendar) {
        return new JulianDate(DeltaT.estimate(calendar));
    }

    public double getDeltaT() { return deltaT; }

    /** Julian Ephemeris Day (TT) of an instant given in milliseconds since 1970 (UT). */
    static double ephemerisDay(long millis, double deltaT) {
        // 2440587.5 is the Julian Day of the Unix epoch; for millis 0 and a ΔT of 69 s the result
        // is 2440587.5 + 69 / 86400 ≈ 2440587.5008.
        return 2440587.5 + (millis / 1000.0 + deltaT) / 86400.0;
    }
}
