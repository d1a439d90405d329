/*
 * Draws a moon-phase icon: a stored full-moon image scaled to size by size pixels, with the unlit
 * part shaded row by row in translucent black and the result optionally turned or mirrored. It
 * keeps no state, so each call decodes the resource again and returns a new bitmap.
 */
package com.tallenor.sunlocator.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.tallenor.sunlocator.pro.R;

public class MoonIcon {

    public static Bitmap renderMoonIcon(Context context, double phase, double rotate, int size)
    {
        Bitmap bmpFull = BitmapFactory.decodeResource(context.getResources(), R.drawable.moon_full);
        Bitmap scaled = Bitmap.createScaledBitmap(bmpFull, size, size, false);

        // Maps phase from [-1, 1] onto [0, 1): 0 gives 0, 0.5 gives 0.25, and both 1 and -1 give
        // 0.5.
        phase += 1;
        phase /= 2.0;
        phase += 0.5;
        phase %= 1.0;

        Bitmap bmp = Bitmap.createBitmap(size,size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 140 of 255 darkens the shadow while leaving the surface under it faintly visible.
        paint.setColor(Color.argb(140,0,0,0));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);

        int r = size/2;

        canvas.drawBitmap(scaled, 0, 0, null);

        // Shade the unlit part of the disc row by row, mirrored above and below the centre
        for (int i = 0; i <= r; i++) {

            // Half-width of the disc at i rows from the centre, so the shading stays inside the
            // circle.
            int dx = (int)Math.sqrt(r * r - i * i);
            int x1 = 0;
            int x2 = 0;

            // Shading runs from x1 to x2 about the centre: from -dx to dx(1 - 4·phase) below 0.5,
            // else from dx to dx(3 - 4·phase). With r = 50 on the middle row and phase 0.25, x2 =
            // 0, so bitmap columns 0 to 50 are shaded; at phase 0.5 the span is empty.
            if (phase < 0.5) {
                x1 = 2 * dx;
                x2 = (int) (x1 - (phase * 2.0 * x1) - dx);
                x1 = -dx;
            }
            else {
                x1 = 2 * dx;
                x2 = (int) (dx - (phase * 2.0 * x1) + x1);
                x1 = dx;
            }

            canvas.drawRect(x1 + r, r - i, x2 + r, r - i + 1, paint);
            canvas.drawRect(x1 + r, r + i, x2 + r, r + i + 1, paint);
        }

        // A near-zero rotate turns the icon a quarter turn counter-clockwise, a clearly negative
        // rotate mirrors it left to right, and any other value leaves it as drawn.
        if (Math.abs(rotate) < 7) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        else if (rotate < 0) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1.0f, 1.0f);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        return bmp;
    }
}
