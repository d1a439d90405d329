/*
 * A 181-point line strip from the horizon at one azimuth, up over the zenith and down to the
 * horizon opposite.
 */
package shapes;

import android.opengl.GLES20;

/**
 * Half of a great circle from the horizon at one azimuth over the zenith to the horizon at the
 * opposite azimuth, every degree.
 */
public class MeridianLine extends Shape {

    private final float[] color;

    public MeridianLine(float azimuth, float[] color) {
        this.color = color;
        float[][] points = new float[181][];
        // Steps 0–90 climb at azimuth. Later steps descend at azimuth + 180: step 91 is altitude
        // 89 and step 180 is altitude 0.
        for (int step = 0; step <= 180; step++)
            points[step] = step <= 90 ? new float[]{azimuth, step} : new float[]{azimuth + 180, 180 - step};
        setVertices(onSphere(points));
    }

    public void draw(float[] mvpMatrix) {
        drawVertices(mvpMatrix, color, GLES20.GL_LINE_STRIP);
    }
}
