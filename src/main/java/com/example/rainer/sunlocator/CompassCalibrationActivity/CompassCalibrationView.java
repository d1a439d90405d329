package com.example.rainer.sunlocator.CompassCalibrationActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a compass dial that turns opposite to the azimuth so "N" keeps pointing north. Two small
 * dials show roll (blue) and pitch (red).
 */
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
     * Returns the point at radius from (x, y), with 0° straight up. With invert true, angles grow
     * clockwise; invert false mirrors them counter-clockwise. For example, invert true at 90°
     * gives roughly (x + radius, y).
     */
    public Point2 pointOnCircle(int x, int y, float radius, float angleinDegrees, boolean invert) {
        float degres = invert ? angleinDegrees : -1 * angleinDegrees;
        double rad = degres / 180.0 * Math.PI;
        float resultX = (float) (x + radius * Math.sin(rad));
        // Canvas y grows downward, hence the subtraction.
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

    /**
     * The arguments are cross-assigned: the pitch field gets the third argument and roll gets the
     * second. onDraw labels the fields by those names.
     */
    public void setOrientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = roll;
        this.roll = pitch;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int center_w = w / 2;
        int center_h = h / 2;
        paint.setColor(color);
        // The radius leaves a 10 px margin. On a 1080x1920 view the centre is (540, 960) and the
        // radius is 530.
        int bigger = Math.min(center_w, center_h) - 10;
        float bigger_f = (float)bigger;
        float center_w_f = (float)center_w;
        float center_h_f = (float)center_h;
        canvas.drawCircle(center_w_f, center_h_f, bigger_f, paint);

        Point2 outerPoint = pointOnCircle(center_w, center_h, bigger_f, azimuth, false);
        canvas.drawLine(center_w_f, center_h_f, outerPoint.x, outerPoint.y, paint);

        float smaller = bigger_f * 0.9f;

        Point2 n = pointOnCircle(center_w, center_h, smaller, azimuth, false);
        canvas.drawText("N", n.x - 5, n.y - 5, paint);

        // Ticks run every 10° from 10 to 350. The 0° mark is the needle drawn above.
        for (int alpha = 10; alpha < 360; alpha += 10) {
            float angle = azimuth + alpha;
            Point2 st = pointOnCircle(center_w, center_h, smaller, angle, false);
            Point2 fi = pointOnCircle(center_w, center_h, bigger_f, angle, false);
            canvas.drawLine(st.x, st.y, fi.x, fi.y, paint);
        }

        // This fixed arrowhead at the top marks the device's facing direction while the dial turns
        // beneath it.
        float n_top = center_h_f - bigger_f;
        canvas.drawLine(center_w_f, n_top, center_w - 10f, n_top + 30f, paint);
        canvas.drawLine(center_w_f, n_top, center_w + 10f, n_top + 30f, paint);
        canvas.drawCircle(center_w_f, center_h_f, 10f, paint);

        canvas.drawText("Azimuth: " + String.format("%.0f", azimuth) + "\u00B0", center_w - 60, n_top + 50f, paint);

        paint.setColor(Color.BLUE);

        // The small dials have a quarter of the main radius and sit 2*eleh left and right of
        // centre. With radius 530, eleh is 132.5, x_s is 275 and y_s is 805, so both stay inside
        // the main circle.
        float eleh = bigger_f / 4;
        int x_s = center_w - (int)(2 * eleh);
        canvas.drawCircle(x_s, center_h_f, eleh, paint);
        Point2 rp = pointOnCircle(x_s, center_h, eleh, roll, true);
        canvas.drawLine(x_s, center_h_f, rp.x, rp.y, paint);
        float rollslide = center_h_f - eleh;
        canvas.drawLine(x_s, rollslide, x_s - 10f, rollslide + 15f, paint);
        canvas.drawLine(x_s, rollslide, x_s + 10f, rollslide + 15f, paint);
        canvas.drawCircle(x_s, center_h_f, 5f, paint);
        String troll = "Roll: " + String.format("%.1f", roll) + "\u00B0";
        canvas.drawText(troll, x_s - 60, rollslide + 50, paint);

        paint.setColor(Color.RED);
        int y_s = x_s + (int)(4 * eleh);
        canvas.drawCircle(y_s, center_h_f, eleh, paint);
        Point2 pp = pointOnCircle(y_s, center_h, eleh, pitch, true);
        canvas.drawLine(y_s, center_h_f, pp.x, pp.y, paint);
        canvas.drawLine(y_s, rollslide, y_s - 10f, rollslide + 15f, paint);
        canvas.drawLine(y_s, rollslide, y_s + 10f, rollslide + 15f, paint);
        canvas.drawLine(y_s - eleh, center_h_f, y_s + eleh, center_h_f, paint);
        canvas.drawCircle(y_s, center_h_f, 5f, paint);
        String tpitch = "Pitch: " + String.format("%.1f", pitch) + "\u00B0";
        canvas.drawText(tpitch, y_s - 60, rollslide + 50, paint);
    }
}
