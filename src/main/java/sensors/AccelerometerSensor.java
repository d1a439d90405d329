/*
 * Works out the device's rotation from accelerometer and magnetometer readings, which arrive as
 * separate events. Each event replaces its own stored reading, and the matrix is rebuilt from the
 * latest pair.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/** Tilt-compensated orientation from the accelerometer (gravity) and the magnetometer. */
public class AccelerometerSensor extends OrientationSensor {

    private float[] gravity;
    private float[] geomagnetic;

    /** Throws when the device lacks the accelerometer or the magnetometer. */
    public AccelerometerSensor(SensorManager sensorManager, OrientationListener listener)
            throws AccelerometerNotFoundException {
        // Both sensors are looked up before the superclass is built; a missing magnetometer also
        // throws AccelerometerNotFoundException.
        super(sensorManager, listener, required(sensorManager, Sensor.TYPE_ACCELEROMETER),
                required(sensorManager, Sensor.TYPE_MAGNETIC_FIELD));
    }

    private static Sensor required(SensorManager sensorManager, int type) throws AccelerometerNotFoundException {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor == null)
            throw new AccelerometerNotFoundException();
        return sensor;
    }

    @Override
    protected boolean update(SensorEvent event) {
        // An event's array may be reused for later events, so readings are copied. Until both
        // kinds have arrived the result is false and the listener is not told; getRotationMatrix
        // also gives false when the pair cannot fix a rotation, as in free fall.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            gravity = event.values.clone();
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic = event.values.clone();
        return gravity != null && geomagnetic != null
                && SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
    }
}
