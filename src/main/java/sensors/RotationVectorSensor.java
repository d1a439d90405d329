/*
 * Rebuilds the rotation matrix from each rotation-vector event alone, because the device has
 * already fused its own sensors; no earlier reading is kept.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/** Orientation from the rotation-vector sensor, which the device fuses from its own sensors. */
public class RotationVectorSensor extends OrientationSensor {

    /** Throws when the device has no rotation-vector sensor. */
    public RotationVectorSensor(SensorManager sensorManager, OrientationListener listener)
            throws SensorUnavailableException {
        // The sensor is looked up before the superclass is built, so construction fails before any
        // sensor is stored.
        super(sensorManager, listener, required(sensorManager));
    }

    private static Sensor required(SensorManager sensorManager) throws SensorUnavailableException {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor == null)
            throw new SensorUnavailableException();
        return sensor;
    }

    @Override
    protected boolean update(SensorEvent event) {
        // Every event yields a full matrix, so the listener is told after each one.
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        return true;
    }
}
