/*
 * Surface that shows a camera's live preview. When the surface is created, and again when it
 * changes, the preview is pointed at it and turned to match the display. The camera is opened and
 * released elsewhere; a null camera leaves the surface blank.
 */
package skyview;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the picture of an android.hardware.Camera; with no camera (none could be opened) it stays
 * empty.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;
    private final int cameraId;

    /** cameraId: the id that the (back) camera was opened with. */
    public CameraPreview(Context context, Camera camera, int cameraId) {
        super(context);
        this.camera = camera;
        this.cameraId = cameraId;
        getHolder().addCallback(this);
    }

    /**
     * Turns the picture upright: the sensor's orientation from the camera's info, less the
     * display's rotation (Surface.ROTATION_* counts quarter turns).
     */
    private void setDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Adding 360 keeps the result non-negative. Orientation 90 at ROTATION_0 gives 450 % 360 =
        // 90, and at ROTATION_90 it gives 0. Orientation 0 at ROTATION_270 gives 90.
        camera.setDisplayOrientation((info.orientation - getDisplay().getRotation() * 90 + 360) % 360);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            setDisplayOrientation();
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Failures are printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null)
            return;
        try {
            // The preview is stopped before the display and orientation are set again, then
            // restarted.
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            setDisplayOrientation();
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera.
    }
}
