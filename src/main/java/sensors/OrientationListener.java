/*
 * Callback with no data; the receiver reads the new orientation from the sensor itself.
 */
package sensors;

/** Told on the main thread after each new reading of an OrientationSensor. */
public interface OrientationListener {
    void onOrientationChanged();
}
