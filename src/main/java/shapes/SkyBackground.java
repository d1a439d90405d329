/*
 * Divides a sphere of the given radius into rings by segments and splits each cell into two
 * triangles. It draws them as GL_TRIANGLES, in a colour passed at each draw.
 */
package shapes;

import android.opengl.GLES20;

/**
 * A ball of a given radius around the origin of its matrix, drawn where the renderer moves it (the
 * selected body), in the colour of the sky there. detail sets how finely it is divided.
 */
public class SkyBackground extends Shape {

    public SkyBackground(int detail, float radius) {
        int rings = 4 * detail, segments = 8 * detail;
        // Six vertices of three floats per cell: detail 1 gives 4 × 8 = 32 cells, which makes 192
        // vertices and 576 floats.
        float[] vertices = new float[rings * segments * 6 * 3];
        int i = 0;
        for (int ring = 0; ring < rings; ring++) {
            for (int segment = 0; segment < segments; segment++) {
                float[][] corners = {
                        point(ring, segment, rings, segments, radius), point(ring + 1, segment, rings, segments, radius),
                        point(ring + 1, segment + 1, rings, segments, radius), point(ring, segment + 1, rings, segments, radius)};
                // Corners 0, 1, 2 and 0, 2, 3 make the cell's two triangles.
                for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
                    System.arraycopy(corners[corner], 0, vertices, i, 3);
                    i += 3;
                }
            }
        }
        setVertices(vertices);
    }

    private static float[] point(int ring, int segment, int rings, int segments, float radius) {
        // polar runs from 0 at ring 0 (the +z pole) to π at the last ring (the −z pole); around
        // covers a full turn.
        double polar = Math.PI * ring / rings;
        double around = 2 * Math.PI * segment / segments;
        return new float[]{
                (float) (radius * Math.sin(polar) * Math.cos(around)),
                (float) (radius * Math.sin(polar) * Math.sin(around)),
                (float) (radius * Math.cos(polar))};
    }

    public void draw(float[] mvpMatrix, float[] color) {
        drawVertices(mvpMatrix, color, GLES20.GL_TRIANGLES);
    }
}
