/*
 * Draws text labels and edge arrows over the sky. Labels collect in a queued list through
 * drawLabel. finish publishes that list as the shown one and asks for a redraw, so onDraw only
 * sees complete frames. The arrow flags are plain fields that take effect on the next draw.
 */
package skyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Display;
import android.view.View;

import java.util.ArrayList;

/**
 * Transparent view over the sky view: the labels the renderer queues for a frame, and arrows
 * toward the selected body when it lies off the view.
 */
public class OverlayView extends View {

    static class Label {
        final String text;
        final int color;
        final int size;
        final int x;
        final int y;

        Label(String text, int color, int size, int x, int y) {
            this.text = text;
            this.color = color;
            this.size = size;
            this.x = x;
            this.y = y;
        }
    }

    private final Display display;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Labels of the frame in progress; a fresh list replaces it at each finish.
     */
    private ArrayList<Label> queued = new ArrayList<>();
    /**
     * Labels of the last finished frame; a list is never added to once published, so onDraw
     * iterates it outside the lock.
     */
    private ArrayList<Label> shown = new ArrayList<>();
    boolean leftArrow, rightArrow, upArrow, downArrow;

    public OverlayView(Context context, Display display) {
        super(context);
        this.display = display;
    }

    public void setLeftArrow(boolean on) { leftArrow = on; }
    public void setRightArrow(boolean on) { rightArrow = on; }
    public void setUpArrow(boolean on) { upArrow = on; }
    public void setDownArrow(boolean on) { downArrow = on; }

    /** Queues a label for the frame being drawn; shown once finish is called. */
    public synchronized void drawLabel(String text, int color, int size, int x, int y) {
        queued.add(new Label(text, color, size, x, y));
    }

    /** Publishes the labels queued since the last call and redraws. */
    public synchronized void finish() {
        // Labels queued between two calls appear together; a finish with nothing queued clears the
        // labels.
        shown = queued;
        queued = new ArrayList<>();
        postInvalidate();
    }

    synchronized ArrayList<Label> getLabels() {
        return shown;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (Label label : getLabels()) {
            paint.setColor(label.color);
            paint.setTextSize(label.size);
            canvas.drawText(label.text, label.x, label.y, paint);
        }

        paint.setColor(Color.YELLOW);
        // The arrow size is a twelfth of the shorter side: 1080 × 1920 gives s = 90, which puts
        // the left arrow's tip at (90, 960).
        float w = getWidth(), h = getHeight(), s = Math.min(w, h) / 12;
        if (leftArrow) arrow(canvas, s, h / 2, s, 0);
        if (rightArrow) arrow(canvas, w - s, h / 2, -s, 0);
        if (upArrow) arrow(canvas, w / 2, s, 0, s);
        if (downArrow) arrow(canvas, w / 2, h - s, 0, -s);
    }

    // A triangle with its tip at (x, y), its base (dx, dy) back from the tip
    private void arrow(Canvas canvas, float x, float y, float dx, float dy) {
        Path path = new Path();
        path.moveTo(x, y);
        // The base lies (dx, dy) behind the tip and spreads half that length to each side. For the
        // left arrow (tip (90, 960), dx 90) the base corners are (180, 915) and (180, 1005), so
        // the arrow points left.
        path.lineTo(x + dx - dy / 2, y + dy - dx / 2);
        path.lineTo(x + dx + dy / 2, y + dy + dx / 2);
        path.close();
        canvas.drawPath(path, paint);
    }
}
