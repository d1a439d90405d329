/*
 * Computes the box once in the constructor from a flat approximation: 111320 m per degree of
 * latitude, widened by 1/cos(latitude) for longitude.
 */
package geo;

/** The north/south/east/west box, in degrees, reaching a radius in metres from its centre. */
public class TopoBounds {

    private static final double METRES_PER_DEGREE = 111320;

    private final GeoPoint center;
    private final int radius;
    private final double north, south, east, west;

    public TopoBounds(GeoPoint center, int radius) {
        this.center = center;
        this.radius = radius;
        double latitudeSpan = radius / METRES_PER_DEGREE;
        // A 1000 m radius at 60° gives 0.00898° of latitude and 0.01797° of longitude; the span
        // grows without bound towards the poles, and east and west are not wrapped at ±180.
        double longitudeSpan = radius / (METRES_PER_DEGREE * Math.cos(Math.toRadians(center.getLatitude())));
        north = center.getLatitude() + latitudeSpan;
        south = center.getLatitude() - latitudeSpan;
        east = center.getLongitude() + longitudeSpan;
        west = center.getLongitude() - longitudeSpan;
    }

    int getRadius() { return radius; }

    public GeoPoint getCenter() { return center; }
    public double getNorth() { return north; }
    public double getSouth() { return south; }
    public double getEast() { return east; }
    public double getWest() { return west; }
}
