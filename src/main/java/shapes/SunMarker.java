/*
 * Body marker fixed to the sun; it draws the sun's daily path in opaque yellow while the sun is
 * selected.
 */
package shapes;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import java.util.GregorianCalendar;

/** The sun's path over the day, in yellow. */
public class SunMarker extends BodyMarker {

    public SunMarker(GregorianCalendar date, CelestialBody selected, double latitude, double longitude) {
        super(CelestialBody.Sun, new float[]{1f, 0.85f, 0f, 1f}, date, selected, latitude, longitude);
    }
}
