/*
 * Builds the rotation from each magnetometer reading alone, paired with a fixed gravity vector
 * along the device's z axis, so tilting the device is not seen.
 */
package sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Orientation from the magnetometer alone, for devices without an accelerometer: the device is
 * taken to lie flat, gravity along its z axis.
 */
public class MagnetometerSensor extends OrientationSensor {

    private static final float[] FLAT = {0, 0, SensorManager.GRAVITY_EARTH};

    public MagnetometerSensor(SensorManager sensorManager, OrientationListener listener)
            throws MagnetometerNotFoundException {
        super(sensorManager, listener, required(sensorManager));
    }

    private static Sensor required(SensorManager sensorManager) throws MagnetometerNotFoundException {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor == null)
            throw new MagnetometerNotFoundException();
        return sensor;
    }

    @Override
    protected boolean update(SensorEvent event) {
        // Each event is used on its own and nothing is kept between events; when the reading gives
        // no heading against the fixed gravity, the result is false and the listener is not told.
        return SensorManager.getRotationMatrix(rotation, null, FLAT, event.values);
    }
}
