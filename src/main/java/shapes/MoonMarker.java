/*
 * Body marker fixed to the moon; it draws the moon's daily path in opaque light blue while the
 * moon is selected.
 */
package shapes;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import java.util.GregorianCalendar;

/** The moon's path over the day, in light blue. */
public class MoonMarker extends BodyMarker {

    public MoonMarker(GregorianCalendar date, CelestialBody selected, double latitude, double longitude) {
        super(CelestialBody.Moon, new float[]{0.6f, 0.8f, 1f, 1f}, date, selected, latitude, longitude);
    }
}
