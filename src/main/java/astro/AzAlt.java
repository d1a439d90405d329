/*
 * Immutable pair of angles fixed in the constructor; nothing here checks or normalises them, so
 * the second slot means whatever its builder put there.
 */
package astro;

/**
 * Azimuth (degrees from north, clockwise) and a second angle in degrees: the zenith angle where
 * SolarCalculator returns it, the altitude where the callers build one themselves.
 */
public class AzAlt {
    private final double azimuth;
    private final double altitude;

    public AzAlt(double azimuth, double altitude) {
        this.azimuth = azimuth;
        this.altitude = altitude;
    }

    public double getAzimuth() { return azimuth; }
    public double getAltitude() { return altitude; }
}
