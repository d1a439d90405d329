/*
 * Draws a 0 to 1000 slider that stands for either the minute of the day or the day of the year,
 * with hour or month markers painted over the track. The SolarSettings passed to setStatus holds
 * the date and the mode. updateProgress turns the model's date into a position, and getDate turns
 * the position back into a date. setStatus must be called before drawing or either conversion,
 * because both read the model.
 */
package com.example.rainer.sunlocator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.core.content.res.ResourcesCompat;

import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SunSeekBar extends SeekBar {
	SolarSettings status;
	GregorianCalendar calendar;
	Paint paint;
	int textSize;

	/**
	 * Maps a date to a slider position, or -1 for any other mode. For example, 12:30 is 750
	 * minutes, and 750/1439*1000 rounds to 521; day 1 maps to 0 and day 365 to 1000.
	 */
	private static int calendarToProgress(GregorianCalendar date, SolarSettings.DisplayMode mode)
	{
		int progress = -1;
		if (mode == SolarSettings.DisplayMode.MinuteOfDay)
			progress = Math.round((float) (date.get(Calendar.MINUTE) + date.get(Calendar.HOUR_OF_DAY) * 60) / 1439.0f * 1000.0f);
		else if (mode == SolarSettings.DisplayMode.DayOfYear)
			progress = Math.round((float) (date.get(Calendar.DAY_OF_YEAR) - 1) / 364.0f * 1000.0f);
		
		return progress;
	}

	/**
	 * Works on a clone, so the passed calendar is unchanged. Position 521 gives 521/1000*1439,
	 * which rounds to 750 minutes and so back to 12:30. Any other mode returns the plain clone.
	 */
	private static GregorianCalendar progressToCalendar(int progress, SolarSettings.DisplayMode mode, GregorianCalendar original)
	{
		GregorianCalendar date = (GregorianCalendar)original.clone();
		
		if (mode == SolarSettings.DisplayMode.MinuteOfDay)
		{
			int minute = Math.round(progress / 1000.0f * 1439.0f);
			int hour = minute/60;
			minute = minute%60;
			date.set(Calendar.HOUR_OF_DAY, hour);
			date.set(Calendar.MINUTE, minute);
		}
		else if (mode == SolarSettings.DisplayMode.DayOfYear)
		{
			int day = Math.round(progress * 364.0f / 1000.0f) + 1;
			date.set(Calendar.DAY_OF_YEAR, day);
		}
		
		return date;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float pixelWidth = getWidth();
		float pixelHeight = getHeight();
		float leftPadding = getPaddingLeft();
		float rightPadding = getPaddingRight();
		float topPadding = getPaddingTop();
		float bottomPadding = getPaddingBottom();
		float centerOffset = topPadding + (pixelHeight - topPadding - bottomPadding) / 2.0f;
		SimpleDateFormat format = new SimpleDateFormat("MMM");
		float trackWidth = pixelWidth - leftPadding - rightPadding;
		
		// Month markers use the same mapping as the slider, with the reused calendar field set to
		// each month in turn. Labels alternate above and below the track so that neighbours do not
		// overlap.
		if (status.getDisplayMode() == SolarSettings.DisplayMode.DayOfYear) {
			for (int i = 0; i < 12; ++i) {
				calendar.set(Calendar.MONTH, i);
				float positionX = calendarToProgress(calendar, SolarSettings.DisplayMode.DayOfYear)/1000.0f * trackWidth + leftPadding;
				canvas.drawCircle(positionX, centerOffset, 5.0f, paint);
				float textY = centerOffset + textSize + 2.0f;
				if (i % 2 == 0)
					textY = centerOffset - 6.0f;
				canvas.drawText(format.format(calendar.getTime()), positionX+2.0f, textY, paint);
			}
		}
		else
		{
			// Twenty-five ticks cover hours 0 to 24. Every third hour gets a larger dot and a
			// 12-hour label, where (i+11)%12+1 turns 0 into 12am, 12 into 12pm and 15 into 3pm.
			// The last tick, at 24, gets no label.
			for (int i = 0; i < 25; ++i) {
				float positionX = i/24.0f * trackWidth + leftPadding;
				canvas.drawCircle(positionX, centerOffset, 5.0f, paint);
				float textY = centerOffset + textSize + 6.0f;
				if (i % 2 == 0)
					textY = centerOffset - 12.0f;
				if (i % 3 == 0)
				{
					canvas.drawCircle(positionX, centerOffset, 8.0f, paint);
					if (i != 24)
						canvas.drawText(Integer.toString((i+11)%12+1)+(i<12?"am":"pm"), positionX - 15.0f, textY, paint);
				}
			}
		}
	}

	public SunSeekBar(Context context) {
		super(context);
		init();
	}
	public SunSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public SunSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	/**
	 * Sets the 0 to 1000 range that both conversions assume, the paint, a 12 dp text size
	 * converted to pixels, and the calendar used for the month markers.
	 */
	public void init() {
		setMax(1000);
		Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.lato);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.FILL);
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, getResources().getDisplayMetrics());
		paint.setTextSize(textSize);
		calendar = new GregorianCalendar();
		calendar.set(Calendar.DAY_OF_YEAR, 1);	// default data
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
	}
	public void updateProgress()
	{
		int progress = calendarToProgress(status.getCalendar(), status.getDisplayMode());
		setProgress(progress);
	}

	public void setDate(GregorianCalendar date)
	{
	}

	public void setStatus(SolarSettings status)
	{
		this.status = status;
	}

	/**
	 * Builds a new calendar from the current progress and the current time mode, keeping every
	 * other field from the status calendar.
	 */
	public GregorianCalendar getDate() {
		return progressToCalendar(getProgress(), status.getDisplayMode(), status.getCalendar());
	}
}
