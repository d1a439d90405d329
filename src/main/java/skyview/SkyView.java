/*
 * GL surface that draws the sky overlay through a SkyRenderer. Frames are drawn only on request.
 * Each setter therefore passes the new body, observer or direction to the renderer and then asks
 * for one redraw.
 */
package skyview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.Surface;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;

import java.util.GregorianCalendar;

/**
 * Translucent GLES 2 surface over the camera preview, drawn by a SkyRenderer for the observer
 * and the direction the camera looks in.
 */
public class SkyView extends GLSurfaceView {

    // Field of view used when no camera could be opened to tell its own
    private static final double DEFAULT_FOV_HORIZONTAL = 60;
    private static final double DEFAULT_FOV_VERTICAL = 45;

    private final SkyRenderer renderer;
    private final Display display;
    private final float declination;

    public SkyView(Context context, Display display, double fovHorizontal, double fovVertical,
                   OverlayView overlay, float declination) {
        super(context);
        this.display = display;
        this.declination = declination;
        // The GL version and config must be set before setRenderer. 8-bit RGBA on a translucent
        // surface lets the camera preview show through; depth is 16-bit, with no stencil.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // A field of view of zero or less falls back to the defaults.
        renderer = new SkyRenderer(context,
                fovHorizontal > 0 ? fovHorizontal : DEFAULT_FOV_HORIZONTAL,
                fovVertical > 0 ? fovVertical : DEFAULT_FOV_VERTICAL,
                overlay);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setSkyObject(CelestialBody body) {
        renderer.setBody(body);
        requestRender();
    }

    public void updateObserver(GregorianCalendar date, double latitude, double longitude) {
        renderer.setDateLocation(date, latitude, longitude);
        requestRender();
    }

    /**
     * Azimuth (from magnetic north), pitch and roll in radians, remapped for a camera looking out
     * of the back of the device (AXIS_X, AXIS_Z).
     */
    public void setDirection(float[] orientation) {
        // Azimuth in degrees plus the declination gives the heading: 0.5 rad is about 28.6°, and a
        // declination of 2 makes it about 30.6°.
        renderer.setHeading((float) Math.toDegrees(orientation[0]) + declination);
        // The pitch is negated to give the elevation. The display's rotation is added to the roll,
        // so ROTATION_90 adds 90.
        renderer.setElevation((float) -Math.toDegrees(orientation[1]));
        renderer.setTilt((float) Math.toDegrees(orientation[2]) + displayRotationDegrees());
        requestRender();
    }

    private int displayRotationDegrees() {
        switch (display.getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }
}
