/*
 * Draws the calibration screen: a large rotating compass dial for azimuth, plus two small dials,
 * blue for roll and red for pitch, left and right of the centre. setOrientation stores the three
 * angles in degrees and requests a redraw; onDraw derives every position from the view's measured
 * size through polarPoint, which turns an angle and radius into screen coordinates. One Paint
 * object is shared by all shapes, with its colour switched per dial.
 */
package com.tallenor.sunlocator.app.CompassCalibrationActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.tallenor.sunlocator.pro.R;

public class CompassCalibrationView extends View {

    /** A point in the x-y plane */
    class Point2 {
        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public float x;
        public float y;
    }
    /**
     * All three angles are in degrees, as passed from the activity, and are only read in onDraw.
     */
    private float azimuth = 0;
    private float pitch = 0;
    private float roll = 0;

    private Paint paint;
    /**
     * Theme colour for the main dial, loaded in initPaint; onDraw restores it before each frame.
     */
    int color = Color.BLACK;

    public CompassCalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {

        color = ContextCompat.getColor(getContext(), R.color.colorSunseekbarFont);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setTextSize(25);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    // Return point at specified angle and radius
    public Point2 polarPoint(int centerX, int centerY, float radius, float angle, boolean flip) {
        // Without flip the angle is negated, so the point turns anticlockwise; for azimuth this
        // makes the dial turn against the heading, e.g. azimuth 90 puts "N" at centerX - radius,
        // on the left.
        if (!flip)
            angle = -1 * angle;
        // Degrees become radians. For example, angle 90 with flip true gives x = centerX + radius
        // and y = centerY.
        float pointX = (float)(centerX + Math.sin(angle / 180.0 * Math.PI) * radius);
        float pointY = (float)(centerY - Math.cos(angle / 180.0 * Math.PI) * radius);
        return new Point2(pointX, pointY);
    }

    public void setOrientation(float azimuth, float roll, float pitch) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
        // Schedules onDraw rather than drawing here, so frequent sensor updates just cause
        // repeated redraws.
        invalidate();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        // Needed because the previous frame left the paint red after the pitch dial.
        paint.setColor(color);

        // Draw compass
        float compassRadius = Math.min(centerX, centerY) - 10;
        // The radius is 10 pixels under half the shorter side, so the circle fits inside the view.
        canvas.drawCircle(centerX, centerY, compassRadius, paint);
        // Show azimuth bearing
        Point2 pt = polarPoint(centerX, centerY, compassRadius, azimuth, false);
        canvas.drawLine(centerX, centerY, pt.x, pt.y, paint);
        // Add "N" for north
        pt = polarPoint(centerX, centerY, compassRadius * 0.9f, azimuth, false);
        canvas.drawText("N", pt.x - 5, pt.y - 5, paint);
        // Draw the compass tick marks
        for (int i = 10; i < 360; i += 10) {
            // Each tick runs from 90% of the radius to the rim, 10 degrees apart, rotating with
            // the azimuth.
            Point2 pt2 = polarPoint(centerX, centerY, compassRadius * 0.9f, azimuth + i, false);
            pt = polarPoint(centerX, centerY, compassRadius, azimuth + i, false);
            canvas.drawLine(pt2.x, pt2.y, pt.x, pt.y, paint);
        }
        // Draw pointer at north of compass
        float pointerTop = centerY - (Math.min(centerX, centerY) - 10);
        // The pointer stays fixed at the top of the dial while the dial turns beneath it.
        canvas.drawLine(centerX, pointerTop, centerX - 10, pointerTop + 30, paint);
        canvas.drawLine(centerX, pointerTop, centerX + 10, pointerTop + 30, paint);
        canvas.drawCircle(centerX, centerY, 10, paint);
        // Output the azimuth angle
        canvas.drawText("Azimuth: " + String.format("%.0f", azimuth) + "\u00B0", centerX - 60, pointerTop + 50, paint);

        // Draw roll compass
        paint.setColor(Color.BLUE);
        // Both small dials use a quarter of the compass radius; with compassRadius 400 each has
        // radius 100.
        float rollCompassRadius = compassRadius / 4.0f;
        // Moves the centre two small radii left; a centre of 540 with radius 100 becomes 340.
        centerX -= (int)(rollCompassRadius * 2);
        canvas.drawCircle(centerX, centerY, rollCompassRadius, paint);
        // Show roll angle
        pt = polarPoint(centerX, centerY, rollCompassRadius, roll, true);
        canvas.drawLine(centerX, centerY, pt.x, pt.y, paint);
        // Draw pointer at north of compass
        pointerTop = centerY - rollCompassRadius;
        canvas.drawLine(centerX, pointerTop, centerX - 10, pointerTop + 15, paint);
        canvas.drawLine(centerX, pointerTop, centerX + 10, pointerTop + 15, paint);
        canvas.drawCircle(centerX, centerY, 5, paint);
        // Display roll angle
        canvas.drawText("Roll: " + String.format("%.1f", roll) + "\u00B0", centerX - 60, pointerTop + 50, paint);

        // Draw pitch compass
        paint.setColor(Color.RED);
        // Adds four small radii, putting the pitch dial as far right of the original centre as the
        // roll dial is left: 340 becomes 740.
        centerX += (int)(rollCompassRadius * 4);
        canvas.drawCircle(centerX, centerY, rollCompassRadius, paint);
        // Show pitch angle
        pt = polarPoint(centerX, centerY, rollCompassRadius, pitch, true);
        canvas.drawLine(centerX, centerY, pt.x, pt.y, paint);
        // Draw pointer at north of compass
        pointerTop = centerY - rollCompassRadius;
        canvas.drawLine(centerX, pointerTop, centerX - 10, pointerTop + 15, paint);
        canvas.drawLine(centerX, pointerTop, centerX + 10, pointerTop + 15, paint);
        // A horizontal reference line across the pitch dial, against which the pitch needle can be
        // read.
        canvas.drawLine(centerX - rollCompassRadius, centerY, centerX + rollCompassRadius, centerY, paint);
        canvas.drawCircle(centerX, centerY, 5, paint);
        // Display pitch angle
        canvas.drawText("Pitch: " + String.format("%.1f", pitch) + "\u00B0", centerX - 60, pointerTop + 50, paint);
    }


}
