/*
 * Draws a camera-style sky view from the origin: heading, elevation and tilt aim the camera, and
 * the selected body's position tints and places a sky background. Each frame draws the horizon,
 * the azimuth and altitude grid lines, the sun, moon and planet markers and the sky, then projects
 * compass and altitude points to pixels and draws their labels on the overlay. setDateLocation
 * works out where the body is, updates the markers and turns on the overlay arrows that point
 * toward it. onSurfaceCreated builds the shapes and onSurfaceChanged sets the projection and pixel
 * size, and both must run before onDrawFrame can draw anything.
 */
package skyview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SolarCalculator;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import shapes.Horizon;
import shapes.MeridianLine;
import shapes.MoonMarker;
import shapes.ParallelLine;
import shapes.PlanetMarker;
import shapes.SkyBackground;
import shapes.SunMarker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SkyRenderer implements GLSurfaceView.Renderer {

    /**
     * Sphere radius shared by toSphereVector and, through it, by the body translation and every
     * label point.
     */
    private static float radius = 10;
    private MeridianLine[] meridianLines;
    private ParallelLine[] parallelLines;
    private Horizon horizon;
    private SkyBackground sky;

    SunMarker sunMarker;
    MoonMarker moonMarker;
    PlanetMarker planetMarker;
    /**
     * The selected body's altitude, which picks the sky color each frame.
     */
    float bodyAltitude;
    /**
     * Defaults to the Sun until setBody is called.
     */
    CelestialBody body = CelestialBody.Sun;

    /**
     * Reused on every frame, so no matrices are allocated while drawing.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];

    /**
     * Stays zero until onSurfaceChanged runs, and until then projectToScreen puts every point at
     * pixel 0.
     */
    int viewWidth = 0;
    int viewHeight = 0;

    /**
     * Camera angles in degrees, stored by the setters and read on each frame.
     */
    private float heading = 0;
    private float elevation = 0;
    private float tilt = 0;

    Context context;
    OverlayView overlay;
    /**
     * The body's point on the sphere, where onDrawFrame moves the sky background; it stays at the
     * origin until setDateLocation runs.
     */
    private float [] translation = new float[3];

    /**
     * In degrees, since onSurfaceChanged passes half of each to Math.toRadians.
     */
    private double fovHorizontal;
    private double fovVertical;

    double latitude;
    double longitude;

    /**
     * Null until setDateLocation, and setBody checks this to choose between the stored date and
     * its fixed fallback calendar.
     */
    GregorianCalendar date = null;


    /**
     * Only stores its arguments and does no GL work; the shapes come later in onSurfaceCreated.
     */
    public SkyRenderer(Context context, double fovHorizontal, double fovVertical, OverlayView overlay) {
        this.context = context;
        this.overlay = overlay;
        this.fovHorizontal = fovHorizontal;
        this.fovVertical = fovVertical;
    }

    /**
     * Gives the signed shortest turn from a1 to a2, no more than 180 either way. For a1 = 350 and
     * a2 = 10, diff is -340, the sign is +1 and abs becomes 20, so it returns +20. For a1 = 10 and
     * a2 = 350 it returns -20.
     */
    private float angleDifference(float a1, float a2) {
        float diff = a2 - a1;
        float abs = Math.abs(diff);
        abs = abs % 360;
        float sign = (diff >= 0 && diff <= 180) || (diff <= -180 && diff >= -360) ? 1 : -1;
        if (abs > 180) {
            abs = 360 - abs;
        }
        return sign * abs;
    }

    /**
     * Returns the new shader's handle. Like every GLES20 call, it needs the GL context to be
     * current on the calling thread.
     */
    public static int compileShader(int type, final String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public static AzAlt bodyPosition(GregorianCalendar date, double latitude, double longitude, CelestialBody body) {
        if(body == CelestialBody.Sun) {
            // The altitude returned for the Sun is 90 minus the calculator's value, so a value of
            // 30 comes back as 60.
            AzAlt pos = SolarCalculator.calculate(date, latitude, longitude, JulianDate.fromCalendar(date));
            return new AzAlt(pos.getAzimuth(), 90 - pos.getAltitude());
        }

        if(body == CelestialBody.Moon) {
            MoonCalculator.MoonCoordinates moonCoordinates = MoonCalculator.getMoonCoordinates(date, latitude,longitude, 100);
            return new AzAlt(moonCoordinates.azimuth, moonCoordinates.altitude);
        }


        // Bodies other than the Sun and the Moon get no position here.
        return null;
    }

    protected void setHeading(float heading) {
        this.heading = heading;
    }

    protected void setElevation(float elevation) {
        this.elevation = elevation;
    }

    protected void setTilt(float tilt) {
        this.tilt = tilt;
    }

    /**
     * Markers are refreshed for the date last set, or before any date against a fixed calendar.
     * Only year, month and day are set, so it keeps the current time of day. The sky and arrows
     * then follow the new body.
     */
    public void setBody(CelestialBody newBody) {
        body = newBody;

        // Fallback calendar used only before any date is set. Once a date exists, the markers
        // receive that same calendar object.
        GregorianCalendar c = new GregorianCalendar();
        c.set(2000, Calendar.OCTOBER, 9);
        if (date != null)
            c = date;

        if(sunMarker != null) {
            sunMarker.update(c);
            sunMarker.setBody(body);
        }

        if(moonMarker != null) {
            moonMarker.update(c);
            moonMarker.setBody(body);
        }

        if(planetMarker != null) {
            planetMarker.update(c);
            planetMarker.setBody(body);
        }

        // Recomputes bodyAltitude and translation for the new body. Before any date is set, both
        // keep their old values.
        if (date != null)
            setDateLocation(date, latitude, longitude);
    }

    public void setDateLocation(GregorianCalendar date, double latitude, double longitude) {
        // Uses whichever body is current at the time of the call, and runs before the new date and
        // location are stored.
        AzAlt pos = this.bodyPosition(date, latitude, longitude, body);

        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;

        // onDrawFrame compares this against -6 and -0.833 to pick the night, dusk or day color.
        bodyAltitude = (float)pos.getAltitude();


        // Places the body on the radius-10 sphere, so the sky background is drawn around it.
        translation = toSphereVector((float)pos.getAzimuth(), bodyAltitude);


        // Markers that already match this date are not recomputed.
        if(sunMarker != null && !sunMarker.isCurrentFor(this.date))
            sunMarker.update(this.date);


        if(moonMarker != null && !moonMarker.isCurrentFor(this.date))
            moonMarker.update(this.date);

        if(planetMarker != null && !planetMarker.isCurrentFor(this.date))
            planetMarker.update(this.date);


        // Arrows turn on when the body is more than 15 degrees away. For heading 350 and azimuth
        // 20 the difference is +30, so only the right arrow shows.
        if(angleDifference(heading, (float) pos.getAzimuth()) < -15)
            overlay.setLeftArrow(true);
        else
            overlay.setLeftArrow(false);
        if(angleDifference(heading, (float)pos.getAzimuth()) > 15)
            overlay.setRightArrow(true);
        else
            overlay.setRightArrow(false);


        // Same test for the vertical axis. For elevation 0 and altitude -30 the difference is -30,
        // so the down arrow shows.
        if(angleDifference(elevation, (float)pos.getAltitude()) < -15)
            overlay.setDownArrow(true);
        else
            overlay.setDownArrow(false);
        if(angleDifference(elevation, (float)pos.getAltitude()) > 15)
            overlay.setUpArrow(true);
        else
            overlay.setUpArrow(false);
    }

    /**
     * Azimuth 0 at altitude 0 maps to (10, 0, 0) and azimuth 90 maps to (0, -10, 0), so azimuth
     * turns toward -y. Altitude 90 maps to (0, 0, 10), so z points up.
     */
    public static float[] toSphereVector(float azimuth, float altitude) {
        float azr = (float) Math.toRadians(azimuth);
        float altr = (float) Math.toRadians(altitude);

        float sx = (float) Math.cos(azr) * (float) Math.cos(altr) * radius;
        float sy = -1 * (float) Math.sin(azr) * (float) Math.cos(altr) * radius;
        float sz = (float) Math.sin(altr) * radius;

        return new float[]{sx, sy, sz};
    }

    /**
     * Same mapping as toSphereVector, scaled to length 1, and used for the camera's direction and
     * up vectors.
     */
    public static float[] toUnitVector(float azimuth, float altitude) {
        float azr = (float) Math.toRadians(azimuth);
        float altr = (float) Math.toRadians(altitude);

        float sx =  (float) Math.cos(azr) * (float) Math.cos(altr);
        float sy =  -1 * (float) Math.sin(azr) * (float) Math.cos(altr);
        float sz =  (float) Math.sin(altr);

        return new float[]{sx, sy, sz};
    }


    /**
     * A pixel position plus the flag that says whether the point lay in front of the camera.
     */
    private class ScreenPoint {
        private boolean visible;
        private int x;
        private int y;

        private ScreenPoint(boolean visible, int x, int y) {
            this.visible = visible;
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    /**
     * With w set to 0 the matrix acts on a direction, so translation is ignored. Visible means the
     * resulting w is positive; x and y are divided by it for the perspective.
     */
    private ScreenPoint projectToScreen(float[] mvpMatrix, float[] point) {
        float[] unit = new float[]{point[0], point[1], point[2], 0f};

        float[] result = new float[4];
        Matrix.multiplyMV(result, 0, mvpMatrix, 0, unit, 0);
        // Maps x / w from -1..1 onto 0..viewWidth. Example: x = 0 lands at viewWidth / 2.
        double portion = (result[0] / result[3] + 1) / 2.0;
        int x = (int)Math.round(portion * viewWidth);

        // The sign is flipped because screen y grows downward. A y / w of 1 lands at row 0, the
        // top of the view.
        portion = ((result[1] / result[3] * -1.0) + 1) / 2.0;
        int y = (int)Math.round(portion * viewHeight);

        boolean visible = result[3] > 0;

        return new ScreenPoint(visible, x, y);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Only the color buffer is cleared.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The camera sits at the origin and looks toward heading and elevation.
        float[] unit = toUnitVector(heading, elevation);

        // Set up the camera.
        float upAltitude = tilt < 0 ? tilt + 90 : 90 - tilt;
        // Tilt rolls the view by leaning the up vector sideways. Tilt 0 gives straight up
        // (altitude 90). Tilt 30 gives altitude 60 at heading + 90, and tilt -30 gives altitude 60
        // at heading - 90.
        float upAzimuth = tilt < 0 ? heading - 90 : heading + 90;
        // One wrap brings the azimuth back into 0..360, so heading 300 + 90 = 390 becomes 30.
        if(upAzimuth < 0)
            upAzimuth = 360 + upAzimuth;
        if(upAzimuth > 360)
            upAzimuth = upAzimuth - 360;



        float[] up = toUnitVector(upAzimuth, upAltitude);

        Matrix.setLookAtM(viewMatrix, 0,
                0f, 0f, 0f,
                unit[0], unit[1], unit[2],
                up[0], up[1], up[2]);

        // There is no model matrix, so every shape is drawn in world coordinates through
        // projection times view.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        horizon.draw(mvpMatrix);

        for (MeridianLine meridianLine : meridianLines) {
            meridianLine.draw(mvpMatrix);
        }

        for (ParallelLine parallelLine : parallelLines) {
            parallelLine.draw(mvpMatrix);
        }

        if(sunMarker != null)
            sunMarker.draw(mvpMatrix);

        if(moonMarker != null)
            moonMarker.draw(mvpMatrix);

        if(planetMarker != null)
            planetMarker.draw(mvpMatrix);

        // Moves the sky background to the body's position on the sphere.
        float[] m = new float[16];
        Matrix.translateM(m, 0, mvpMatrix, 0, translation[0], translation[1], translation[2]);

        float [] dayColor;
        float [] duskColor;
        float [] nightColor;

        // Colors are divided by 256. For bodies other than the Sun, dusk and night share one
        // color.
        if(body == CelestialBody.Sun) {
            dayColor = new float[]{1.0f, 238f / 256, 132f / 256, 1f};
            duskColor = new float[]{1.0f, 94f / 256, 40f / 256, 1f};
            nightColor = new float[]{155f / 256, 145f / 256, 141f / 256, 1f};
        } else {
            dayColor = new float[]{188f / 256, 214f / 256, 1.0f, 1f};
            duskColor = new float[]{180f / 256, 180f / 256, 220f / 256, 1f};
            nightColor = new float[]{180f / 256, 180f / 256, 220f / 256, 1f};

        }

        // For example, an altitude of -3 falls between -6 and -0.833, so the sky is drawn in the
        // dusk color.
        if (bodyAltitude < -6)
            sky.draw(m, nightColor);
        else if (bodyAltitude < -0.833f)
            sky.draw(m, duskColor);
        else
            sky.draw(m, dayColor);

        // Cardinal letters sit on the horizon at azimuths 0, 180, 90 and 270, shifted 10 pixels
        // left.
        ScreenPoint pt = projectToScreen(mvpMatrix, toSphereVector(0, 0));
        if(pt.isVisible())
            overlay.drawLabel("N", Color.RED, 50, pt.getX() - 10, pt.getY());

        pt = projectToScreen(mvpMatrix, toSphereVector(180, 0));
        if(pt.isVisible())
            overlay.drawLabel("S", Color.RED, 50, pt.getX() - 10, pt.getY());

        pt = projectToScreen(mvpMatrix, toSphereVector(90, 0));
        if(pt.isVisible())
            overlay.drawLabel("E", Color.RED, 50, pt.getX() - 10, pt.getY());

        pt = projectToScreen(mvpMatrix, toSphereVector(270, 0));
        if(pt.isVisible())
            overlay.drawLabel("W", Color.RED, 50, pt.getX() - 10, pt.getY());

        // Labels every 10 degrees of azimuth, skipping multiples of 90 because those already carry
        // a letter.
        for(int i = 10; i < 360; i += 10) {
            pt = projectToScreen(mvpMatrix, toSphereVector(i, 0));
            if(pt.isVisible() && i % 90 != 0) {
                String text = i + "°";
                overlay.drawLabel(text, Color.RED, 30, pt.getX() - 10, pt.getY());
            }
        }

        // Altitude labels run up the north and south meridians. Both reach the zenith at 90, so
        // the south side skips it to avoid drawing the label twice.
        for(int i = 10; i < 100; i += 10) {
            pt = projectToScreen(mvpMatrix, toSphereVector(0, i));
            if(pt.isVisible())
            {
                String text = i + "°";
                overlay.drawLabel(text, Color.WHITE, 30, pt.getX(), pt.getY());
            }

            pt = projectToScreen(mvpMatrix, toSphereVector(180, i));
            if(pt.isVisible() && i != 90)
            {
                String text = i + "°";
                overlay.drawLabel(text, Color.WHITE, 30, pt.getX(), pt.getY());
            }


        }

        // Called once per frame, after every label has been drawn.
        overlay.finish();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stored for projectToScreen's pixel mapping.
        this.viewHeight = height;
        this.viewWidth = width;

        GLES20.glViewport(0, 0, width, height);

        // Frustum half-extents at near plane 1, taken from the tangent of half of each field of view.
        float ratioY = (float) Math.tan(Math.toRadians(fovVertical / 2.0));
        float ratioX = (float) Math.tan(Math.toRadians(fovHorizontal / 2.0));

        // Portrait swaps the two extents, so fovHorizontal's extent runs along the screen's
        // vertical axis.
        int orientation = context.getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // The near plane is 1 and the far plane is 25, so points on the radius-10 sphere lie
            // inside the frustum.
            Matrix.frustumM(projectionMatrix, 0, -ratioX, ratioX, -ratioY, ratioY, 1, 25);
        } else {
            // Flip the matrix
            Matrix.frustumM(projectionMatrix, 0, -ratioY, ratioY, -ratioX, ratioX, 1, 25);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig unused) {
        // Set the background color to black ( rgba ).
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);  // Dark background

        // Meridians
        meridianLines = new MeridianLine[18];
        meridianLines[0] = new MeridianLine(0f, new float[]{0f, 1f, 0f, 1f});
        meridianLines[1] = new MeridianLine(10f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[2] = new MeridianLine(20f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[3] = new MeridianLine(30f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[4] = new MeridianLine(40f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[5] = new MeridianLine(50f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[6] = new MeridianLine(60f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[7] = new MeridianLine(70f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[8] = new MeridianLine(80f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[9] = new MeridianLine(90f, new float[]{0f, 0f, 1f, 1f});
        meridianLines[10] = new MeridianLine(100f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[11] = new MeridianLine(110f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[12] = new MeridianLine(120f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[13] = new MeridianLine(130f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[14] = new MeridianLine(140f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[15] = new MeridianLine(150f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[16] = new MeridianLine(160f, new float[]{1f, 0f, 0f, 1f});
        meridianLines[17] = new MeridianLine(170f, new float[]{1f, 0f, 0f, 1f});

        // Planes of altitude
        parallelLines = new ParallelLine[8];
        parallelLines[0] = new ParallelLine(10f, new float[]{.8f, .8f, .8f, 1f});
        parallelLines[1] = new ParallelLine(20f, new float[]{.8f, .8f, .8f, 1f});
        parallelLines[2] = new ParallelLine(30f, new float[]{.8f, .8f, .8f, 1f});
        parallelLines[3] = new ParallelLine(40f, new float[]{.8f, .8f, .8f, 1f});
        parallelLines[4] = new ParallelLine(50f, new float[]{.8f, .8f, .8f, 1f});
        parallelLines[5] = new ParallelLine(60f, new float[]{.8f, .8f, .8f, 1f});
        parallelLines[6] = new ParallelLine(70f, new float[]{.8f, .8f, .8f, 1f});
        parallelLines[7] = new ParallelLine(80f, new float[]{.8f, .8f, .8f, 1f});
        horizon = new Horizon();

        sky = new SkyBackground(3, 0.5f);
        // Markers start from a fixed calendar and the location fields as they stand now. They
        // follow the real date only after the next setDateLocation or setBody.
        GregorianCalendar c = new GregorianCalendar();
        c.set(2000, Calendar.OCTOBER, 9);

        this.sunMarker = new SunMarker(c,
                body,
                this.latitude, this.longitude);

        this.moonMarker = new MoonMarker(c,
                body,
                this.latitude, this.longitude);


        this.planetMarker = new PlanetMarker(c,
                body,
                this.latitude, this.longitude);

    }
}
