/*
 * Base for the sky's GL shapes. Subclasses set a vertex array, and on the first draw drawVertices
 * turns it into a direct buffer and compiles a shader program. Each shape owns its own program. A
 * new vertex array drops the buffer, so the next draw rebuilds it. drawVertices makes GL calls and
 * must run on the GL thread with a current context.
 */
package shapes;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import skyview.SkyRenderer;

/**
 * A GLES 2 shape of one colour: vertices (x, y, z) built apart from the GL calls, which run in
 * draw on the GL thread.
 */
abstract class Shape {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "void main() { gl_Position = uMVPMatrix * vPosition; }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() { gl_FragColor = vColor; }";

    /**
     * Starts empty, so draws are skipped until a subclass sets vertices.
     */
    private float[] vertices = new float[0];
    private FloatBuffer buffer;
    private int program = 0;

    float[] getVertices() {
        return vertices;
    }

    void setVertices(float[] vertices) {
        this.vertices = vertices;
        buffer = null;
    }

    /** Draws the vertices with a GL primitive (GL_LINE_STRIP, GL_TRIANGLES, ...). */
    void drawVertices(float[] mvpMatrix, float[] rgba, int mode) {
        if (vertices.length == 0)
            return;
        // The program is built on the first draw, because shaders can only be compiled while a GL
        // context is current.
        if (program == 0) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, SkyRenderer.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, SkyRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
        }
        if (buffer == null) {
            // Four bytes per float in native order. GL reads from a direct buffer, and position(0)
            // rewinds it after filling.
            buffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(vertices).position(0);
        }
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "vPosition");
        GLES20.glEnableVertexAttribArray(position);
        // Three floats per vertex, with vertices 12 bytes apart.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, buffer);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "vColor"), 1, rgba, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        // The vertex count is the float count divided by 3; for example, ParallelLine's 1080
        // floats draw 360 vertices.
        GLES20.glDrawArrays(mode, 0, vertices.length / 3);
        GLES20.glDisableVertexAttribArray(position);
    }

    /** Points (azimuth, altitude) in degrees onto the sky sphere, flattened to x, y, z. */
    static float[] onSphere(float[][] azimuthAltitude) {
        // Copies the first three values of each sphere vector, so point i fills floats 3i to 3i+2.
        float[] result = new float[azimuthAltitude.length * 3];
        for (int i = 0; i < azimuthAltitude.length; i++)
            System.arraycopy(SkyRenderer.toSphereVector(azimuthAltitude[i][0], azimuthAltitude[i][1]), 0, result, i * 3, 3);
        return result;
    }
}
