/*
 * season evaluates the mean-instant polynomial of one of four rows, adds the periodic correction,
 * and converts the resulting ephemeris instant to a UT calendar in the requested zone; the four
 * public methods only pick the row by hemisphere.
 */
package astro;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Equinoxes and solstices of a year (Meeus, Astronomical Algorithms, ch. 27, years 1000–3000),
 * named for the hemisphere of the latitude: south of the equator spring and autumn, summer and
 * winter change places.
 */
public class Seasons {

    // Mean instants (JDE) as polynomials in Y = (year - 2000) / 1000: March, June, September, December
    private static final double[][] MEAN = {
            {2451623.80984, 365242.37404, 0.05169, -0.00411, -0.00057},
            {2451716.56767, 365241.62603, 0.00325, 0.00888, -0.00030},
            {2451810.21715, 365242.01767, -0.11575, 0.00337, 0.00078},
            {2451900.05952, 365242.74049, -0.06223, -0.00823, 0.00032},
    };

    // Periodic terms A, B, C of the correction S = Σ A cos(B + C T)
    private static final double[][] PERIODIC = {
            {485, 324.96, 1934.136}, {203, 337.23, 32964.467}, {199, 342.08, 20.186},
            {182, 27.85, 445267.112}, {156, 73.14, 45036.886}, {136, 171.52, 22518.443},
            {77, 222.54, 65928.934}, {74, 296.72, 3034.906}, {70, 243.58, 9037.513},
            {58, 119.81, 33718.147}, {52, 297.17, 150.678}, {50, 21.02, 2281.226},
            {45, 247.54, 29929.562}, {44, 325.15, 31555.956}, {29, 60.93, 4443.417},
            {18, 155.12, 67555.328}, {17, 288.79, 4562.452}, {16, 198.04, 62894.029},
            {14, 199.76, 31436.921}, {12, 95.39, 14577.848}, {12, 287.11, 31931.756},
            {12, 320.81, 34777.259}, {9, 227.73, 1222.114}, {8, 15.45, 16859.074},
    };

    /**
     * Row indices into MEAN, in calendar order.
     */
    private static final int MARCH = 0, JUNE = 1, SEPTEMBER = 2, DECEMBER = 3;

    public static GregorianCalendar springEquinox(int year, double latitude, TimeZone timeZone) {
        // Latitude 0 counts as northern; only a negative latitude swaps the rows.
        return season(year, latitude < 0 ? SEPTEMBER : MARCH, timeZone);
    }

    public static GregorianCalendar summerSolstice(int year, double latitude, TimeZone timeZone) {
        return season(year, latitude < 0 ? DECEMBER : JUNE, timeZone);
    }

    public static GregorianCalendar autumnEquinox(int year, double latitude, TimeZone timeZone) {
        return season(year, latitude < 0 ? MARCH : SEPTEMBER, timeZone);
    }

    public static GregorianCalendar winterSolstice(int year, double latitude, TimeZone timeZone) {
        return season(year, latitude < 0 ? JUNE : DECEMBER, timeZone);
    }

    private static GregorianCalendar season(int year, int which, TimeZone timeZone) {
        // Y in millennia from 2000, so 2024 gives 0.024.
        double y = (year - 2000) / 1000.0;
        double[] m = MEAN[which];
        // Horner's scheme for m0 + m1·Y + m2·Y² + m3·Y³ + m4·Y⁴, in Julian Ephemeris Days.
        double jde0 = m[0] + y * (m[1] + y * (m[2] + y * (m[3] + y * m[4])));
        double t = (jde0 - 2451545.0) / 36525;
        // W is in degrees before conversion to radians; dl is Δλ, which scales the periodic sum.
        double w = Math.toRadians(35999.373 * t - 2.47);
        double dl = 1 + 0.0334 * Math.cos(w) + 0.0007 * Math.cos(2 * w);
        double s = 0;
        for (double[] p : PERIODIC)
            s += p[0] * Math.cos(Math.toRadians(p[1] + p[2] * t));
        // S is in units of 1e-5 day, so 0.00001 · S / Δλ days are added; S = 1000 with Δλ = 1
        // moves the instant by 0.01 day, about 14.4 minutes.
        double jde = jde0 + 0.00001 * s / dl;

        GregorianCalendar result = new GregorianCalendar(timeZone);
        // Julian Day minus the Unix epoch's 2440587.5, times 86,400,000, gives milliseconds, still
        // on the TT scale at this point.
        result.setTimeInMillis(Math.round((jde - 2440587.5) * 86400000.0));
        double deltaT = JulianDate.fromCalendar(result).getDeltaT();
        // ΔT is estimated at the TT instant and subtracted to reach UT; a ΔT of 69 s moves the
        // result 69000 ms earlier.
        result.setTimeInMillis(result.getTimeInMillis() - Math.round(deltaT * 1000));
        return result;
    }
}
