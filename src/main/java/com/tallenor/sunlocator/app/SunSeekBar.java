/*
 * Maps a date to a seek bar position on a 0–10000 scale and back, as either minute of day or day
 * of year. The display mode of a shared SolarSettings object chooses which. syncProgressToDate
 * pushes the settings' calendar into the bar, and getDate reads the bar back into a copy of that
 * calendar. onDraw overlays tick dots and labels for hours or months on the track, drawing all of
 * them with one Paint. setStatus must be called before drawing, syncing or reading the date, since
 * those methods dereference status directly.
 */
package com.tallenor.sunlocator.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.tallenor.sunlocator.pro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunSeekBar extends SeekBar {

    SolarSettings status;
    GregorianCalendar date;
    Paint paint;
    int textSize;

    public SunSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /**
     * Scales the elapsed minutes or days to 0–10000. For example, 12:00 gives 720/1439*10000,
     * rounded to 5003, and 1 February gives 31/364*10000, rounded to 852. Any other mode yields
     * -1.
     */
    private static int toProgress(GregorianCalendar date, SolarSettings.DisplayMode timeScale) {
        float numerator = 0;
        float denominator = 0;
        if (timeScale == SolarSettings.DisplayMode.MinuteOfDay) {
            numerator = date.get(Calendar.MINUTE) + (60 * date.get(Calendar.HOUR_OF_DAY));
            denominator = 60 * 24 - 1;
        } else if (timeScale == SolarSettings.DisplayMode.DayOfYear) {
            numerator = date.get(Calendar.DAY_OF_YEAR) - 1;
            denominator = 365 - 1;
        } else {
            return -1;
        }
        return Math.round( numerator / denominator * 10000);
    }

    /**
     * Inverts toProgress into a clone of template, so the caller's calendar is not changed. 5003
     * rounds back to minute 720, which is 12:00, and 852 gives round(31.01)+1, which is day 32.
     * Other modes return the clone unchanged.
     */
    private static GregorianCalendar fromProgress(int progress, SolarSettings.DisplayMode timeScale, GregorianCalendar template) {
        GregorianCalendar ret = (GregorianCalendar)template.clone();
        if (timeScale == SolarSettings.DisplayMode.MinuteOfDay) {
            int m = Math.round((float)progress / 10000 * (60 * 24 - 1));
            int h = m / 60;
            m = m % 60;
            ret.set(Calendar.HOUR_OF_DAY, h);
            ret.set(Calendar.MINUTE, m);
        } else if (timeScale == SolarSettings.DisplayMode.DayOfYear) {
            ret.set(Calendar.DAY_OF_YEAR, Math.round(364.0f * progress / 10000) + 1);
        }
        return ret;
    }

    public void init()
    {
        Typeface lato = ResourcesCompat.getFont(getContext(), R.font.lato);
        // Must match the 10000 scale assumed by toProgress and fromProgress, or the thumb and
        // ticks would drift apart.
        this.setMax(10000);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(lato);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.colorSunseekbarFont));
        paint.setStyle(Paint.Style.FILL);

        // 12dp label text size
        textSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12,
                getResources().getDisplayMetrics()
        );
        paint.setTextSize(textSize);
        // Scratch calendar reused and mutated by onDraw to position the month ticks.
        date = new GregorianCalendar();
        date.set(Calendar.DAY_OF_YEAR, 1);
        date.set(Calendar.HOUR, 0);
        date.set(Calendar.MINUTE, 0);
    }

    public void setStatus(SolarSettings status)
    {
        this.status = status;
    }
    public void setDate(GregorianCalendar date) {}
    public void syncProgressToDate() {
        setProgress(toProgress(status.getCalendar(), status.getDisplayMode()));
    }
    public GregorianCalendar getDate() {
        return fromProgress(getProgress(), status.getDisplayMode(), status.getCalendar());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float xCircleCenter, yCircleCenter;
        float width = getWidth(), height = getHeight(),
                leftPadding = getPaddingLeft(), rightPadding = getPaddingRight(),
                topPadding = getPaddingTop(), bottomPadding = getPaddingBottom();
        float yMidLine = topPadding + (height - topPadding - bottomPadding) / 2;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
        if (status.getDisplayMode() == SolarSettings.DisplayMode.DayOfYear) {
            for(int i = 0; i < 12; i++) {
                // Month ticks go through the same toProgress mapping as the thumb, so they line up
                // with it.
                date.set(Calendar.MONTH, i);
                xCircleCenter = toProgress(date, SolarSettings.DisplayMode.DayOfYear) / 10000f *
                        (width - leftPadding - rightPadding) + leftPadding;
                // Odd months are labelled below the line and even months above, keeping
                // neighbouring labels apart.
                float yMonthLabel = i % 2 != 0 ? yMidLine + 2.0f + textSize : yMidLine - 6.0f;
                canvas.drawCircle(xCircleCenter, yMidLine, 5, paint);
                canvas.drawText(dateFormat.format(date.getTime()), xCircleCenter + 2, yMonthLabel, paint);
            }
        }
        else {
            // Draws 25 ticks so both ends of the day get a dot. Every third hour also gets a
            // larger dot.
            for(int i = 0; i <= 24; i++) {
                xCircleCenter = i / 24f * (width - leftPadding - rightPadding) + leftPadding;
                float yHourLabel = i % 2 != 0 ? yMidLine + 6.0f + textSize : yMidLine - 12.0f;
                canvas.drawCircle(xCircleCenter, yMidLine, 5, paint);
                if (i % 3 == 0) {
                    canvas.drawCircle(xCircleCenter, yMidLine, 8, paint);
                    // Leaves the closing midnight tick unlabelled, since its label would read 12am
                    // again.
                    if (i != 24) {
                        // (i + 11) % 12 + 1 turns 0–23 into a 12-hour clock: 0 gives 12am, 12
                        // gives 12pm, and 15 gives 3pm.
                        canvas.drawText(
                                Integer.toString((i + 11) % 12 + 1) + (i < 12 ? "am" : "pm"),
                                xCircleCenter - 15, yHourLabel, paint);
                    }
                }
            }
        }
    }

}
