/*
 * Body marker with no body of its own, so BodyMarker.draw never draws it, whichever body is
 * selected; its white colour is never used.
 */
package shapes;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import java.util.GregorianCalendar;

/**
 * The marker of a planet. The app's bodies hold no planet, so it is never the selected one and
 * has no path to draw.
 */
public class PlanetMarker extends BodyMarker {

    public PlanetMarker(GregorianCalendar date, CelestialBody selected, double latitude, double longitude) {
        super(null, new float[]{1f, 1f, 1f, 1f}, date, selected, latitude, longitude);
    }
}
