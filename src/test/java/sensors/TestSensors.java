/*
 * Tests call install before the code under test looks up its sensors, so getDefaultSensor finds an
 * accelerometer and a magnetometer. send then builds events for those same sensors and hands them
 * to every listener registered with the SensorManager. All state lives in the application's
 * SensorManager shadow.
 */
package sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.robolectric.Shadows.shadowOf;

/** Registers the device's sensors with Robolectric and sends readings to their listeners. */
public class TestSensors {

    public static void install() {
        ShadowSensorManager sensors = shadowOf(manager());
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Sends a gravity reading and then a magnetic one. */
    public static void send(float[] gravity, float[] magnetic) {
        // The order is fixed: a listener acting on the magnetic reading has already had the
        // gravity one.
        send(Sensor.TYPE_ACCELEROMETER, gravity);
        send(Sensor.TYPE_MAGNETIC_FIELD, magnetic);
    }

    private static void send(int type, float[] values) {
        // Needs install first, because without it getDefaultSensor gives null.
        SensorEvent event = SensorEventBuilder.newBuilder(manager().getDefaultSensor(type), values).build();
        shadowOf(manager()).sendSensorEventToListeners(event);
    }

    private static SensorManager manager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
