/*
 * Base for the orientation sources. A subclass turns each sensor event into the shared rotation
 * matrix, and the base class registers the sensors and tells the listener after each update that
 * succeeds. Callers read the matrix back as azimuth, pitch and roll. The matrix is locked while
 * update writes it and while getOrientation copies it.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * The device's orientation from its sensors, kept as a rotation matrix; the azimuth is measured
 * from magnetic north.
 */
public abstract class OrientationSensor implements SensorEventListener {

    public static class AccelerometerNotFoundException extends Exception {}
    public static class MagnetometerNotFoundException extends Exception {}
    public static class SensorUnavailableException extends Exception {}

    protected final SensorManager sensorManager;
    private final OrientationListener listener;
    private final Sensor[] sensors;
    /**
     * A 3×3 rotation matrix that update writes; every read and write holds its lock.
     */
    protected final float[] rotation = new float[9];

    protected OrientationSensor(SensorManager sensorManager, OrientationListener listener, Sensor... sensors) {
        this.sensorManager = sensorManager;
        this.listener = listener;
        this.sensors = sensors;
    }

    public void start() {
        // Events are posted through a Handler on the main looper, so onSensorChanged and the
        // listener run on the main thread.
        for (Sensor sensor : sensors)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler(Looper.getMainLooper()));
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Azimuth, pitch and roll in radians, in the coordinate system remapped with the given axes
     * (SensorManager.remapCoordinateSystem).
     */
    public void getOrientation(float[] orientation, int axisX, int axisY) {
        // The remap goes into a fresh array, so the lock is held only while rotation is read.
        float[] remapped = new float[9];
        synchronized (rotation) {
            SensorManager.remapCoordinateSystem(rotation, axisX, axisY, remapped);
        }
        SensorManager.getOrientation(remapped, orientation);
    }

    /** Updates the rotation matrix from a reading; false while it cannot be worked out yet. */
    protected abstract boolean update(SensorEvent event);

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean changed;
        synchronized (rotation) {
            changed = update(event);
        }
        // The listener is called after the lock has been released.
        if (changed)
            listener.onOrientationChanged();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
