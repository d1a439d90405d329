/*
 * Moves the centre of a bounds to the nearest point of a 0.01-degree grid and keeps its radius, so
 * centres close to each other give equal bounds.
 */
package geo;

/**
 * Snaps bounds to a fixed grid of centres, so that points close to each other give exactly the
 * same bounds and reuse the terrain already downloaded.
 */
public class TopoBoundsFactory {

    // grid steps of the centre per degree (a step is about 1.1 km north–south)
    private static final double STEPS_PER_DEGREE = 100;

    public static TopoBounds calculate(TopoBounds bounds) {
        GeoPoint center = bounds.getCenter();
        GeoPoint snapped = new GeoPoint(snap(center.getLatitude()), snap(center.getLongitude()));
        return new TopoBounds(snapped, bounds.getRadius());
    }

    private static double snap(double degrees) {
        // Example: 47.12345 × 100 = 4712.345, which rounds to 4712 and divides back to 47.12.
        return Math.round(degrees * STEPS_PER_DEGREE) / STEPS_PER_DEGREE;
    }
}
