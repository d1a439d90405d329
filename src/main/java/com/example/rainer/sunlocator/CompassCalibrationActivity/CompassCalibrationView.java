/*
 * Draws a compass dial whose north line and tick marks turn with the stored azimuth, plus two
 * smaller dials for roll and pitch. setOrientation stores the three angles and calls invalidate.
 * onDraw then redraws everything from those fields and places each rotated point through
 * pointOnCircle.
 */
package com.example.rainer.sunlocator.CompassCalibrationActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CompassCalibrationView extends View {
    private float azimuth = 0;
    private float pitch = 0;
    private float roll = 0;
    private Paint paint;
    int color = Color.BLACK;

    class Point2 {
        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public float x;
        public float y;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setTextSize(25);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    /**
     * Returns the point at the given radius around (x, y), with 0 degrees straight up. When invert
     * is true, positive angles turn clockwise on screen; when it is false, the angle is negated so
     * they turn counter-clockwise. Example: centre (540, 960), radius 530, angle 90 with invert
     * false gives degrees -90, sin -1 and cos 0, so the point is (10, 960) at the left edge.
     */
    public Point2 pointOnCircle(int x, int y, float radius, float angleInDegrees, boolean invert) {
        float degrees = invert ? angleInDegrees : -1 * angleInDegrees;
        double rad = degrees / 180.0 * Math.PI;
        float resultX = (float) (x + radius * Math.sin(rad));
        float resultY = (float) (y - radius * Math.cos(rad));
        return new Point2(resultX, resultY);
    }

    public CompassCalibrationView(Context context) {
        super(context);
        initPaint();
    }

    public CompassCalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void setOrientation(float azimuth, float roll, float pitch) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int center_w = w / 2;
        int center_h = h / 2;
        // The paint is reset on each pass because the previous pass ended with it set to red.
        paint.setColor(color);
        // Taking 10 pixels off the smaller half-size keeps the stroked circle inside the view.
        int radius = Math.min(center_w, center_h) - 10;
        float radiusF = (float)radius;
        float center_w_f = (float)center_w;
        float center_h_f = (float)center_h;
        canvas.drawCircle(center_w_f, center_h_f, radiusF, paint);

        // Because invert is false, the north line turns counter-clockwise as the heading grows,
        // the opposite way to the device's turn.
        Point2 outerPoint = pointOnCircle(center_w, center_h, radiusF, azimuth, false);
        canvas.drawLine(center_w_f, center_h_f, outerPoint.x, outerPoint.y, paint);

        float innerRadius = radiusF * 0.9f;

        Point2 n = pointOnCircle(center_w, center_h, innerRadius, azimuth, false);
        canvas.drawText("N", n.x - 5, n.y - 5, paint);

        // Starting at 10 and stopping before 360 gives 35 ticks and leaves out 0, where the north
        // line already is. Each tick runs from 90 to 100 percent of the radius and turns with the
        // azimuth.
        for (int alpha = 10; alpha < 360; alpha += 10) {
            float angle = azimuth + alpha;
            Point2 tickStart = pointOnCircle(center_w, center_h, innerRadius, angle, false);
            Point2 tickEnd = pointOnCircle(center_w, center_h, radiusF, angle, false);
            canvas.drawLine(tickStart.x, tickStart.y, tickEnd.x, tickEnd.y, paint);
        }

        // These two short lines form an arrowhead at the top of the dial that takes no angle, so
        // it stays fixed while the ring turns beneath it.
        float northTop = center_h_f - radiusF;
        canvas.drawLine(center_w_f, northTop, center_w - 10f, northTop + 30f, paint);
        canvas.drawLine(center_w_f, northTop, center_w + 10f, northTop + 30f, paint);
        canvas.drawCircle(center_w_f, center_h_f, 10f, paint);

        canvas.drawText("Azimuth: " + String.format("%.0f", azimuth) + "\u00B0", center_w - 60, northTop + 50f, paint);

        paint.setColor(Color.BLUE);

        // The small dials have a quarter of the main radius and sit 2*smallRadius left and right
        // of centre. With radius 530, smallRadius is 132.5, rollX is 275 and pitchX is 805, so both
        // stay inside the main circle.
        float smallRadius = radiusF / 4;
        int rollX = center_w - (int)(2 * smallRadius);
        canvas.drawCircle(rollX, center_h_f, smallRadius, paint);
        // The small dials use invert true, so a positive roll or pitch turns the pointer clockwise
        // from straight up.
        Point2 rollPoint = pointOnCircle(rollX, center_h, smallRadius, roll, true);
        canvas.drawLine(rollX, center_h_f, rollPoint.x, rollPoint.y, paint);
        float pointerTop = center_h_f - smallRadius;
        canvas.drawLine(rollX, pointerTop, rollX - 10f, pointerTop + 15f, paint);
        canvas.drawLine(rollX, pointerTop, rollX + 10f, pointerTop + 15f, paint);
        canvas.drawCircle(rollX, center_h_f, 5f, paint);
        String rollText = "Roll: " + String.format("%.1f", roll) + "\u00B0";
        canvas.drawText(rollText, rollX - 60, pointerTop + 50, paint);

        paint.setColor(Color.RED);
        // Four small radii right of rollX puts the pitch dial at center_w plus 2*smallRadius,
        // mirroring the roll dial about the centre.
        int pitchX = rollX + (int)(4 * smallRadius);
        canvas.drawCircle(pitchX, center_h_f, smallRadius, paint);
        Point2 pitchPoint = pointOnCircle(pitchX, center_h, smallRadius, pitch, true);
        canvas.drawLine(pitchX, center_h_f, pitchPoint.x, pitchPoint.y, paint);
        canvas.drawLine(pitchX, pointerTop, pitchX - 10f, pointerTop + 15f, paint);
        canvas.drawLine(pitchX, pointerTop, pitchX + 10f, pointerTop + 15f, paint);
        // Only the pitch dial gets this horizontal line through its centre, at right angles to the
        // pointer's zero position.
        canvas.drawLine(pitchX - smallRadius, center_h_f, pitchX + smallRadius, center_h_f, paint);
        canvas.drawCircle(pitchX, center_h_f, 5f, paint);
        String pitchText = "Pitch: " + String.format("%.1f", pitch) + "\u00B0";
        canvas.drawText(pitchText, pitchX - 60, pointerTop + 50, paint);
    }
}
