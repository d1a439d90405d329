/*
 * Samples one body's azimuth and altitude across a calendar day and turns them into a line strip
 * on the sky sphere. The constructor computes the first path. Callers can use isCurrentFor to tell
 * when update must recompute it; setBody only changes the selection.
 */
package shapes;

import android.opengl.GLES20;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import astro.AzAlt;
import skyview.SkyRenderer;

/**
 * The path of one body over the calendar day, every ten minutes, drawn only while that body is the
 * selected one.
 */
abstract class BodyMarker extends Shape {

    private final CelestialBody ownBody;
    private final float[] color;
    private final double latitude;
    private final double longitude;
    private CelestialBody selected;
    private GregorianCalendar day;

    BodyMarker(CelestialBody ownBody, float[] color, GregorianCalendar date, CelestialBody selected, double latitude, double longitude) {
        this.ownBody = ownBody;
        this.color = color;
        this.selected = selected;
        this.latitude = latitude;
        this.longitude = longitude;
        update(date);
    }

    public void setBody(CelestialBody selected) {
        this.selected = selected;
    }

    /** Whether the path is that of the calendar's day. */
    public boolean isCurrentFor(GregorianCalendar date) {
        // Year and day of year alone would match the same date in another zone, so the zones are
        // compared too.
        return day.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)
                && day.getTimeZone().equals(date.getTimeZone());
    }

    /** Works out the path for the calendar's day. */
    public void update(GregorianCalendar date) {
        day = (GregorianCalendar) date.clone();
        GregorianCalendar time = (GregorianCalendar) date.clone();
        // Sampling starts at midnight in the calendar's own zone.
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        ArrayList<float[]> points = new ArrayList<>();
        // Minutes 0 to 1440 inclusive give 145 samples, the last at the midnight that ends the
        // day. Samples with no position are left out, and the strip joins the points on either
        // side.
        for (int minute = 0; minute <= 24 * 60; minute += 10) {
            AzAlt position = SkyRenderer.bodyPosition(time, latitude, longitude, ownBody);
            if (position != null)
                points.add(new float[]{(float) position.getAzimuth(), (float) position.getAltitude()});
            time.add(Calendar.MINUTE, 10);
        }
        setVertices(onSphere(points.toArray(new float[0][])));
    }

    public void draw(float[] mvpMatrix) {
        // A marker with no body of its own is never drawn.
        if (ownBody != null && ownBody == selected)
            drawVertices(mvpMatrix, color, GLES20.GL_LINE_STRIP);
    }
}
