/*
 * Runs SkyRenderer without a GL context, passing null for the GL arguments, on a 1000 by 2000
 * surface, and reads back the labels and arrows it leaves on the OverlayView. The label helper
 * finds a label by its text and gives null when that text is not shown.
 */
package skyview;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SkyRendererTest {

    private static OverlayView.Label label(OverlayView overlay, String text) {
        for (OverlayView.Label label : overlay.getLabels())
            if (label.text.equals(text))
                return label;
        return null;
    }

    @Test
    public void labelsTheDirectionsInViewAndPointsToTheBodyOffView() {
        OverlayView overlay = new OverlayView(RuntimeEnvironment.getApplication(), null);
        SkyRenderer renderer = new SkyRenderer(RuntimeEnvironment.getApplication(), 60, 45, overlay);
        renderer.onSurfaceCreated(null, null);
        // The label positions are computed from this size, so the screen centre is 500, 1000.
        renderer.onSurfaceChanged(null, 1000, 2000);

        GregorianCalendar noon = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        noon.clear();
        noon.set(2021, Calendar.JUNE, 21, 10, 0);
        // looking north at the horizon: the sun stands high in the south-east, behind on the right
        renderer.setHeading(0);
        renderer.setElevation(0);
        renderer.setDateLocation(noon, 47.37, 8.54);
        renderer.onDrawFrame(null);

        OverlayView.Label north = label(overlay, "N");
        // N sits 10 px left of the horizontal centre, and at the vertical centre because the
        // elevation is 0.
        assertEquals(500 - 10, north.x, 2);
        assertEquals(1000, north.y, 2);
        // where the camera's perspective puts the horizon at 10°: 22.5° is the edge in portrait
        assertEquals(500 + 500 * Math.tan(Math.toRadians(10)) / Math.tan(Math.toRadians(22.5)) - 10, label(overlay, "10°").x, 1);
        // South is behind the camera, so no S label is shown.
        assertEquals(null, label(overlay, "S"));
        assertTrue(overlay.upArrow);
        assertTrue(overlay.rightArrow);
        // Only the up and right arrows point toward the sun that is out of view.
        assertFalse(overlay.leftArrow || overlay.downArrow);

        // another body keeps the chosen day's paths
        renderer.setBody(CelestialBody.Moon);
        // After the switch, the moon's marker must already match the date set earlier, without
        // another setDateLocation call.
        assertTrue(renderer.moonMarker.isCurrentFor(noon));
    }
}
