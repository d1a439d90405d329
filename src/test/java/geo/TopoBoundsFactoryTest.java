/*
 * Checks that TopoBoundsFactory snaps the bounds for a 10000 radius around a point to a fixed
 * grid: nearby points share the bounds bit for bit, while a point 0.02° further north gets another
 * north edge.
 */
package geo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class TopoBoundsFactoryTest {

    private static TopoBounds bounds(double latitude, double longitude) {
        return TopoBoundsFactory.calculate(new TopoBounds(new GeoPoint(latitude, longitude), 10000));
    }

    @Test
    public void nearPointsShareTheirBoundsAndFarOnesDoNot() {
        TopoBounds here = bounds(47.3712, 8.5421);
        TopoBounds near = bounds(47.3689, 8.5388);
        for (double[] edges : new double[][]{{here.getNorth(), near.getNorth()}, {here.getSouth(), near.getSouth()},
                {here.getEast(), near.getEast()}, {here.getWest(), near.getWest()}})
            assertEquals(Double.doubleToRawLongBits(edges[0]), Double.doubleToRawLongBits(edges[1]));
        assertNotEquals(here.getNorth(), bounds(47.39, 8.5421).getNorth());

        // 10 km each way: 0.0898° of latitude, more of longitude away from the equator
        assertEquals(47.37 + 0.0898, here.getNorth(), 0.0001);
        // The edges are centred on 47.37, 8.54, and 0.0898 / cos(47.37°) = 0.0898 / 0.6774 ≈
        // 0.1326, because a degree of longitude shrinks with the cosine of latitude.
        assertEquals(8.54 - 0.1326, here.getWest(), 0.0001);
    }
}
