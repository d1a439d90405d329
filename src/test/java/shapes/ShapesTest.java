/*
 * Checks that the sky shapes' vertices lie on a sphere of radius 10: a parallel at 30 has every z
 * equal to 10·sin 30° = 5, and the sun's path on the June solstice at 47.37, 8.54 peaks at 10·sin
 * 66.07°.
 */
package shapes;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

public class ShapesTest {

    @Test
    public void shapesLieOnTheSkySphere() {
        float[] parallel = new ParallelLine(30, new float[4]).getVertices();
        // Vertices are x, y, z triples, so index 2 and every third index after it is a z.
        for (int i = 2; i < parallel.length; i += 3)
            assertEquals(5, parallel[i], 0.001);

        GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(2021, Calendar.JUNE, 21, 8, 0);
        float[] path = new SunMarker(day, CelestialBody.Sun, 47.37, 8.54).getVertices();
        // -10 is the lowest z a sphere of radius 10 allows.
        float highest = -10;
        for (int i = 2; i < path.length; i += 3)
            highest = Math.max(highest, path[i]);
        // the sun culminates at 90 − 47.37 + 23.44 degrees
        assertEquals(10 * Math.sin(Math.toRadians(66.07)), highest, 0.01);
    }
}
