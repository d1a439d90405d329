/*
 * A closed circle of 360 points at one altitude, one point for each whole degree of azimuth.
 */
package shapes;

import android.opengl.GLES20;

/** The circle of one altitude around the sky, every degree of azimuth. */
public class ParallelLine extends Shape {

    private final float[] color;

    public ParallelLine(float altitude, float[] color) {
        this.color = color;
        float[][] points = new float[360][];
        for (int azimuth = 0; azimuth < 360; azimuth++)
            points[azimuth] = new float[]{azimuth, altitude};
        setVertices(onSphere(points));
    }

    public void draw(float[] mvpMatrix) {
        // GL_LINE_LOOP joins azimuth 359 back to 0, which closes the circle.
        drawVertices(mvpMatrix, color, GLES20.GL_LINE_LOOP);
    }
}
