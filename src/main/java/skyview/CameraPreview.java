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
    private final int displayRotation;

    /** displayRotation: the screen's rotation in degrees. */
    public CameraPreview(Context context, Camera camera, int displayRotation) {
        super(context);
        this.camera = camera;
        this.displayRotation = displayRotation;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            // The back camera's sensor lies in landscape: turn its picture upright on the screen
            camera.setDisplayOrientation((90 - displayRotation + 360) % 360);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null)
            return;
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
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
