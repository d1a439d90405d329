/*
 * A parallel line at altitude 0 in opaque green.
 */
package shapes;

/** The horizon: the circle of altitude 0, in green. */
public class Horizon extends ParallelLine {

    public Horizon() {
        super(0, new float[]{0f, 1f, 0f, 1f});
    }
}
