/*
 * Draws a perspective sketch of the sky for the sun or the moon at a chosen time and place, meant
 * to lie over a map: a horizon ring, rise and set rays with clock times, the body's path, dots at
 * whole hours, a marker for the current position, a shadow line and a small upright cylinder at
 * the centre. The owner calls update with tilt, bearing, zoom, date, location, body and scale.
 * update stores these, calls recalculate when the date, location or body changed, and then
 * invalidates. recalculate fills the shared position fields, which onDraw only reads. Every drawn
 * point goes through toPixel and is then shifted by the view centre and by offsetX/offsetY.
 */
package com.tallenor.sunlocator.app.MapActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;
import com.google.android.gms.maps.model.LatLng;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SunTimes;
import astro.SolarCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A view built from layout XML through the two-argument constructor. Every paint is created once
 * here so onDraw reuses them on each frame.
 */
public class MapDrawView extends View {

	public MapDrawView(Context con, AttributeSet attrs) {
		super(con, attrs);

		outlinePaint = new Paint();
		outlinePaint.setStrokeWidth(5);
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Style.STROKE);

		gridPaint = new Paint();
		gridPaint.setStrokeWidth(2);
		gridPaint.setColor(Color.DKGRAY);
		gridPaint.setStyle(Style.STROKE);

		gridFillPaint = new Paint();
		gridFillPaint.setColor(Color.LTGRAY);
		gridFillPaint.setStyle(Style.FILL);

		setLinePaint = new Paint();
		setLinePaint.setStrokeWidth(3);
		setLinePaint.setColor(Color.BLUE);
		setLinePaint.setStyle(Style.STROKE);

		riseLinePaint = new Paint();
		riseLinePaint.setStrokeWidth(3);
		riseLinePaint.setColor(Color.RED);
		riseLinePaint.setStyle(Style.STROKE);

		// Screen density, used so that text sizes are in density-independent units: at density 2
		// the hour labels are 24 px and the time labels 36 px. This local hides the field scale,
		// which keeps its 0.5 default.
		float scale = getContext().getResources().getDisplayMetrics().density;

		hourTextPaint = new Paint();
		hourTextPaint.setStrokeWidth(3);
		hourTextPaint.setColor(Color.BLACK);
		hourTextPaint.setStyle(Style.FILL);
		hourTextPaint.setTextSize((int) (12 * scale));

		timeTextPaint = new Paint();
		timeTextPaint.setStrokeWidth(3);
		timeTextPaint.setColor(Color.BLACK);
		timeTextPaint.setStyle(Style.FILL);
		timeTextPaint.setTextSize((int) (18 * scale));

		moonTrailPaint = new Paint();
		moonTrailPaint.setStrokeWidth(3);
		moonTrailPaint.setColor(Color.rgb(0x4c, 0x9c, 0xff));
		moonTrailPaint.setStyle(Style.STROKE);

		sunTrailPaint = new Paint();
		sunTrailPaint.setStrokeWidth(3);
		sunTrailPaint.setColor(Color.rgb(0xee, 0x99, 0x00));
		sunTrailPaint.setStyle(Style.STROKE);

		sunHourPaint = new Paint();
		sunHourPaint.setColor(Color.rgb(0xff, 0xee, 0x84));
		sunHourPaint.setStyle(Style.FILL);

		moonHourPaint = new Paint();
		moonHourPaint.setColor(Color.rgb(0xbc, 0xd6, 0xff));
		moonHourPaint.setStyle(Style.FILL);

		sunMarkerPaint = new Paint();
		sunMarkerPaint.setStrokeWidth(5);
		sunMarkerPaint.setColor(Color.rgb(0xee, 0x99, 0x00));
		sunMarkerPaint.setStyle(Style.STROKE);

		moonMarkerPaint = new Paint();
		moonMarkerPaint.setStrokeWidth(5);
		moonMarkerPaint.setColor(Color.rgb(0x4c, 0x9c, 0xff));
		moonMarkerPaint.setStyle(Style.STROKE);
		
		// An alpha of 150 out of 255 makes the shadow a translucent black; its stroke width is set
		// in onDraw from the circle size.
		shadowPaint = new Paint();
		int shadowAlpha = 150;
		shadowPaint.setColor(Color.argb(shadowAlpha, 0, 0, 0));
		shadowPaint.setStyle(Style.STROKE);
		
		sunLinePaint = new Paint();
		sunLinePaint.setStrokeWidth(2);
		sunLinePaint.setColor(Color.GRAY);
		sunLinePaint.setStyle(Style.STROKE);
		
	}

	/**
	 * Height of the object that casts the shadow, in units where the horizon ring has radius 1; it
	 * is also the height of the cylinder drawn at the centre.
	 */
	float scale = 0.5f;
	float tilt = -1;
	float bearing = -1;
	float zoom = -1;
	/**
	 * All position state stays null until the first update, and onDraw skips each part whose data
	 * is null.
	 */
	GregorianCalendar date = null;
	LatLng location = null;
	CelestialBody body = null;
	AzAlt currentPosition = null;
	/**
	 * Body positions along its path, sampled every 30 minutes; replaced by a new list on each full
	 * recalculation.
	 */
	ArrayList<AzAlt> trail = null;

	GregorianCalendar setTime = null;
	AzAlt setPosition = null;

	GregorianCalendar riseTime = null;
	AzAlt risePosition = null;

	/**
	 * Indexed by hour of day, 0 to 23; an entry is null when the body is at or below the horizon
	 * at that hour.
	 */
	AzAlt[] hourPositions = new AzAlt[24];
	/**
	 * update gives this format the date's time zone, so rise and set labels show clock time in
	 * that zone.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * Computes azimuth and altitude of the given body; for the sun the
	 * second value of the calculator is turned into 90 minus that value.
	 * 
	 * @return the position, or null for any other body
	 */
	private AzAlt computePosition(GregorianCalendar date, double lat,
			double lon, CelestialBody body) {
		AzAlt pos = null;
		if (body == CelestialBody.Sun) {
			AzAlt az = SolarCalculator.calculate(date, lat, lon,
					JulianDate.fromCalendar(date));
			pos = new AzAlt(az.getAzimuth(), 90 - az.getAltitude());
		} else if (body == CelestialBody.Moon) {
			MoonCalculator.MoonCoordinates moonCoords = MoonCalculator.getMoonCoordinates(date, lat,
					lon, 100);
			pos = new AzAlt(moonCoords.azimuth, moonCoords.altitude);
		}
		return pos;
	}

	/**
	 * Always refreshes currentPosition; only when hardUpdate is true does it also rebuild rise and
	 * set, hour dots and the trail. It reads date, location and body, so update must store them
	 * first, as it does.
	 */
	private void recalculate(boolean hardUpdate) {
		currentPosition = computePosition(date, location.latitude,
				location.longitude, body);

		if (hardUpdate) {
			if (body == CelestialBody.Sun) {
				GregorianCalendar[] sunRiseSet = SunTimes.getRiseSetTimes(date,
						location.latitude, location.longitude,
						JulianDate.fromCalendar(date));
				// Element 0 of the returned array is taken as the rise time and element 2 as the
				// set time; element 1 is not read here.
				setTime = sunRiseSet[2];
				riseTime = sunRiseSet[0];
			} else if (body == CelestialBody.Moon) {
				MoonCalculator.MoonRiseSet moonRiseSet = MoonCalculator
						.getMoonRiseSet(date, location.latitude,
								location.longitude, 100);
				// On a day with no moonrise or moonset, the time becomes null, and onDraw then
				// draws no ray or label for it.
				if (moonRiseSet.hasRise) {
					riseTime = moonRiseSet.rise;
				} else {
					riseTime = null;
				}
				if (moonRiseSet.hasSet) {
					setTime = moonRiseSet.set;
				} else {
					setTime = null;
				}
			}

			// When a time is null its old position is left as it was; onDraw reads a position only
			// when its time is non-null.
			if (riseTime != null) {
				risePosition = computePosition(riseTime, location.latitude,
						location.longitude, body);
			}
			if (setTime != null) {
				setPosition = computePosition(setTime, location.latitude,
						location.longitude, body);
			}

			// Works on a clone so the stored date is not moved. Only minutes are zeroed, so a date
			// of 14:37:20 is sampled at 0:00:20, 1:00:20 and on to 23:00:20.
			GregorianCalendar day = (GregorianCalendar) date.clone();
			day.set(Calendar.MINUTE, 0);
			AzAlt hourPosition;
			for (int i = 0; i < 24; i++) {
				day.set(Calendar.HOUR_OF_DAY, i);
				hourPosition = computePosition(day, location.latitude,
						location.longitude, body);
				if (hourPosition.getAltitude() <= 0) {
					hourPositions[i] = null;
				} else {
					hourPositions[i] = hourPosition;
				}
			}
			
			trail = new ArrayList<AzAlt>();

			// trail cases: rise and set known (set may fall on the next day),
			// only rise known, only set known, or neither
			GregorianCalendar trailTime;
			if (riseTime != null && setTime != null) {
				AzAlt pos;
				// Rise before set: samples every 30 minutes from rise until a step passes set,
				// then adds set itself. With rise 06:10 and set 18:00, the samples are 06:10,
				// 06:40 and on to 17:40; the step to 18:10 stops the loop, and 18:00 is appended
				// at the end.
				if (riseTime.getTimeInMillis() < setTime.getTimeInMillis()) {
					trailTime = (GregorianCalendar) riseTime.clone();
					while (true) {
						pos = computePosition(trailTime,
								location.latitude, location.longitude,
								body);
						trail.add(pos);
						trailTime.add(Calendar.MINUTE, 30);
						if (trailTime.getTimeInMillis() > setTime.getTimeInMillis()) {
							break;
						}
					}
					pos = computePosition(setTime, location.latitude,
							location.longitude, body);
				} else {
					// Set earlier in the day than rise: the set is moved one day later so the path
					// runs from rise across midnight; rise 20:00 and set 07:00 gives a path ending
					// at 07:00 the next day.
					trailTime = (GregorianCalendar) riseTime.clone();
					GregorianCalendar setTimeTomorrow = (GregorianCalendar) setTime
							.clone();
					setTimeTomorrow.add(Calendar.DAY_OF_YEAR, 1);
					while (true) {
						pos = computePosition(trailTime,
								location.latitude, location.longitude,
								body);
						trail.add(pos);
						trailTime.add(Calendar.MINUTE, 30);
						if (trailTime.getTimeInMillis() > setTimeTomorrow.getTimeInMillis()) {
							break;
						}
					}
					pos = computePosition(setTimeTomorrow, location.latitude,
							location.longitude, body);
				}
				// Appending the exact set position makes the path end on the set ray rather than
				// at the last half-hour sample.
				trail.add(pos);
			} else if (riseTime != null) {
				trailTime = (GregorianCalendar) riseTime.clone();
				// Only a rise: at most 48 half-hour samples, a full day, going forward from rise.
				// The first sample below the horizon ends recalculate, and since the trail is its
				// last step, nothing else is skipped.
				for (int i = 0; i < 24 * 60; i += 30) {
					AzAlt pos = computePosition(trailTime,
							location.latitude, location.longitude,
							body);
					if (pos.getAltitude() >= 0) {
						trail.add(pos);
						trailTime.add(Calendar.MINUTE, 30);
					} else {
						return;
					}
				}
			} else if (setTime != null) {
				trailTime = (GregorianCalendar) setTime.clone();
				// Only a set: the samples go backwards in time from set, so the list is in reverse
				// order, which the path drawing does not depend on.
				for (int i = 0; i < 24 * 60; i += 30) {
					AzAlt pos = computePosition(trailTime,
							location.latitude, location.longitude,
							body);
					if (pos.getAltitude() >= 0) {
						trail.add(pos);
						trailTime.add(Calendar.MINUTE, -30);
					} else {
						return;
					}
				}
			} else {
				if (!(setTime != null || riseTime != null)) {
					// Neither time is known: samples a full day from the current time and keeps
					// only the samples at or above the horizon, so this trail can be empty.
					trailTime = (GregorianCalendar) date.clone();
					for (int i = 0; i < 24 * 60; i += 30) {
						AzAlt pos = computePosition(trailTime,
								location.latitude, location.longitude,
								body);
						if (pos.getAltitude() >= 0) {
							trail.add(pos);
						}
						trailTime.add(Calendar.MINUTE, 30);
					}
				}
			}
		}
	}

	protected int offsetX = 0;
	protected int offsetY = 0;

	public class PixelPoint {
		float x;
		float y;

		public PixelPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	Paint outlinePaint;
	Paint gridPaint;
	Paint gridFillPaint;
	Paint setLinePaint;
	Paint riseLinePaint;
	Paint hourTextPaint;
	Paint timeTextPaint;
	Paint moonTrailPaint;
	Paint sunTrailPaint;
	Paint sunHourPaint;
	Paint moonHourPaint;
	Paint sunMarkerPaint;
	Paint moonMarkerPaint;
	Paint shadowPaint;
	Paint sunLinePaint;

	/**
	 * Projects a sky position onto the view.
	 * 
	 * @param azi
	 *            azimuth in degrees
	 * @param altInCircle
	 *            distance from the centre, limited to 5
	 * @param altOutOfCircle
	 *            height above the ground plane, limited to 6
	 * @param tilt
	 *            map tilt in degrees
	 * @param diameter
	 *            pixel diameter of the compass circle
	 * @param bearing
	 *            map bearing in degrees, subtracted from the azimuth
	 * @return pixel offset from the centre, limited to +-4000
	 */
	private PixelPoint toPixel(float azi, float altInCircle,
			float altOutOfCircle, float tilt, float diameter,
			float bearing) {
		if (altInCircle > 5) {
			altInCircle = 5;
		}
		final float factor = 10f;

		float radius = diameter / 2;

		// Java's % keeps the sign of the left operand, so azimuth 10 with bearing 350 gives -340;
		// cos and sin treat that the same as 20.
		azi = (azi - bearing) % 360f;
		double x, y;

		// x points toward azimuth 0 and y toward azimuth 90. Worked case at tilt 0, azimuth 90,
		// distance 1, height 0: x = 0 and y = 1, so rotX = atan(1/10) and pxX = 0.1 · radius · 10
		// = radius. The rotY quotient is 10/0.0, which in double is +Infinity, so the atan gives
		// π/2, rotY = 0 and pxY = 0.
		x = Math.cos(Math.toRadians(azi)) * altInCircle;
		y = Math.sin(Math.toRadians(azi)) * altInCircle;

		double transformAngle = Math.toRadians(tilt);
		double sinTilt = Math.sin(transformAngle);
		double cosTilt = Math.cos(transformAngle);

		if (altOutOfCircle >= 6) {
			altOutOfCircle = 6;
		}

		// Both atan terms divide by expressions that reach zero at some tilts and offsets, and
		// the tangents below grow without bound near a quarter turn; the ±4000 clamp keeps such
		// points from being drawn far off the canvas.
		double rotX = Math.atan(y / Math.sqrt(cosTilt * cosTilt * factor * factor
				+ sinTilt * sinTilt * factor * factor + x * sinTilt * factor + x * x));

		// At tilt 0, azimuth 0, distance 1: rotY = π/2 − atan(10) ≈ 0.0997 and pxY ≈ −0.1 · radius
		// · 10 = −radius. So azimuth 0 is drawn at the top and azimuth 180 at the bottom.
		double rotY = 0.5f * Math.PI
				- Math.atan((cosTilt * factor - altOutOfCircle) / (sinTilt * factor + x))
				- transformAngle;

		float pxX = (float) (Math.tan(rotX) * radius * factor);
		float pxY = (float) (Math.tan(rotY * -1) * radius * factor);

		if (pxX > 4000)
			pxX = 4000;
		else if (pxX < -4000)
			pxX = -4000;

		if (pxY > 4000)
			pxY = 4000;
		else if (pxY < -4000)
			pxY = -4000;

		return new PixelPoint(pxX, pxY);
	}

	private PixelPoint toPixelFromPosition(AzAlt pos, float tilt,
			float radius, float bearing) {
		float azi = (float) pos.getAzimuth();
		float altInCircle = (float) Math.cos(Math.toRadians(pos.getAltitude()));
		float altOutOfCircle = (float) Math.sin(Math.toRadians(pos.getAltitude()));
		return toPixel(azi, altInCircle, altOutOfCircle, tilt, radius,
				bearing);
	}

	public void update(float tilt, float bearing, float zoom,
			GregorianCalendar date, LatLng location, CelestialBody body,
			float scale) {
		// Stores a clone, so later changes to the caller's calendar do not alter the stored date.
		GregorianCalendar newDate = (GregorianCalendar) date.clone();

		// A change in tilt, bearing or zoom only triggers a redraw; projection happens in onDraw,
		// so no astronomy needs to be redone.
		boolean changed = this.tilt != tilt;
		if (this.bearing != bearing) {
			changed = true;
		}
		if (this.zoom != zoom) {
			changed = true;
		}

		boolean refreshPositions = false;
		boolean refreshTrail;
		// The first call always takes this branch because this.date is null, and refreshTrail is
		// then true, so a full recalculation happens. A new time on the same day at the same place
		// for the same body only refreshes currentPosition, while rise, set, hour and trail data
		// stay as they were.
		if (!newDate.equals(this.date)) {
			changed = true;
			refreshPositions = true;
			// a new time on the same day keeps the trail
			refreshTrail = !(this.date != null
					&& newDate.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR)
					&& newDate.get(Calendar.YEAR) == this.date.get(Calendar.YEAR));
		} else {
			// With an unchanged date, refreshTrail is true, but recalculate runs only if location
			// or body also changed, and then it does a full update.
			refreshTrail = true;
		}
		if (!location.equals(this.location)) {
			changed = true;
			refreshPositions = true;
			refreshTrail = true;
		}
		if (!body.equals(this.body)) {
			changed = true;
			refreshPositions = true;
			refreshTrail = true;
		}

		// trivial case, nothing to be done:
		if (!changed && this.scale == scale) {
			return;
		}

		this.tilt = tilt;
		this.bearing = bearing;
		this.zoom = zoom;
		this.date = newDate;
		this.location = location;
		this.body = body;
		this.scale = scale;
		timeFormat.setTimeZone(date.getTimeZone());
		if (refreshPositions) {
			recalculate(refreshTrail);
		}

		this.invalidate();
	}

	/**
	 * Moves the whole drawing by this many pixels. It does not invalidate the view, so the shift
	 * appears on the next draw.
	 */
	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * The x field is the pixel distance from the centre to the point at distance 1, azimuth 90,
	 * with bearing 0. It serves as the horizontal length of one unit. The y field is replaced by
	 * the absolute vertical centre plus offsetY.
	 */
	public PixelPoint getUnitPx() {
		int w = getWidth();
		int h = getHeight();
		
		// This is the same value onDraw uses as its diameter, so the two scales match.
		int radius = Math.min(w, h) - 20;

		PixelPoint p = toPixel(90, 1, 0, tilt, radius, 0);
		p.y = h / 2 + offsetY;

		return p;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float diameterF; 
		int wI = getWidth();
		int hI = getHeight();
		int wCenterI = wI / 2;
		int hCenterI = hI / 2;
		float wCenter = (float) wCenterI;
		float hCenter = (float) hCenterI;
		
		// toPixel halves this value, so at tilt 0 the horizon ring spans the smaller side less 20
		// px, leaving 10 px on each side.
		int diameterI = Math.min(wI, hI) - 20;
		diameterF = (float) diameterI;

		// Distance 1 and height 0 describe the horizon ring, which is used for the outline and for
		// the rays.
		float sinAlt = 0;
		float cosAlt = 1;

		// +++++++++++++++++++ outline of the sky +++++++++++++++++++
		Path outline = new Path();

		PixelPoint start = toPixel(0, cosAlt, sinAlt, this.tilt, diameterF,
				this.bearing);

		outline.moveTo(start.x + wCenter + offsetX, start.y + hCenter + offsetY);
		// 72 points, every 5 degrees; close joins the last one, at 355, back to the start.
		for (int i = 0; i < 360; i += 5) {
			PixelPoint p = toPixel(i, cosAlt, sinAlt, this.tilt, diameterF,
					this.bearing);
			outline.lineTo(p.x + wCenter + offsetX, p.y + hCenter + offsetY);
		}
		outline.close();
		canvas.drawPath(outline, outlinePaint);

		// +++++++++++++++++++ rise and set lines +++++++++++++++++++
		PixelPoint pt;
		if (riseTime != null) {
			pt = toPixel((float) risePosition.getAzimuth(), cosAlt, sinAlt,
					this.tilt, diameterF, this.bearing);

			canvas.drawLine(wCenterI + offsetX,
					hCenterI + offsetY,
					pt.x + wCenter + offsetX,
					pt.y + hCenter + offsetY, riseLinePaint);

			// A label whose end point lies in the right or lower part is pulled 100 px left or 20
			// px up. drawText starts at its x, so this keeps the text nearer the circle.
			if (pt.x > (diameterI / 2 - 100))
				pt.x -= 100;
			if (pt.y > (diameterI / 2 - 20))
				pt.y -= 20;

			canvas.drawText(timeFormat.format(riseTime.getTime()), pt.x + wCenter + offsetX, pt.y
					+ hCenter + offsetY, timeTextPaint);
		}

		if (setTime != null) {
			pt = toPixel((float) setPosition.getAzimuth(), cosAlt, sinAlt,
					this.tilt, diameterF, this.bearing);

			canvas.drawLine(wCenterI + offsetX,
					hCenterI + offsetY,
					pt.x + wCenter + offsetX,
					pt.y + hCenter + offsetY, setLinePaint);

			if (pt.x > (diameterI / 2 - 100))
				pt.x -= 100;
			if (pt.y > (diameterI / 2 - 20))
				pt.y -= 20;

			canvas.drawText(timeFormat.format(setTime.getTime()), pt.x + wCenter + offsetX, pt.y
					+ hCenter + offsetY, timeTextPaint);
		}

		// +++++++++++++++++++ line to object, shadow +++++++++++++++++++
		if (currentPosition != null) {
			// The ray points at the body's azimuth on the horizon ring, whatever its altitude.
			PixelPoint sun = toPixel((float) currentPosition.getAzimuth(), cosAlt,
					sinAlt, this.tilt, diameterF, this.bearing);
			canvas.drawLine(wCenterI + offsetX,
					hCenterI + offsetY, 
					sun.x + wCenter + offsetX,
					sun.y + hCenter + offsetY, sunLinePaint);
			if (currentPosition.getAltitude() > 0) {
				// Stroke width scales with the view: a 1000 px diameter gives a 25 px shadow.
				shadowPaint.setStrokeWidth(0.025f * diameterF);
				System.out.println("___");
				System.out.println("sunAzi: "+currentPosition.getAzimuth());
				float shadowAzimuth = (float) ((currentPosition.getAzimuth() + 180) % 360);
				System.out.println("shadowAzi: "+shadowAzimuth);
				// An object of height scale casts a shadow of scale / tan(altitude); at 45 degrees
				// with scale 0.5 it is 0.5 units long. toPixel clamps the distance to 5, so a low
				// body gives a shadow of at most 5 units.
				float shadowLength = (float) ((1/Math.tan(Math.toRadians(currentPosition.getAltitude()))) * this.scale);
				System.out.println("shadowLength: "+shadowLength);
				PixelPoint shadow = toPixel(shadowAzimuth, shadowLength, 0, this.tilt, diameterF, this.bearing);
				System.out.println("X/Y: "+shadow.x+"/"+shadow.y);
				canvas.drawLine(wCenterI+offsetX , hCenterI+offsetY , shadow.x+wCenter+offsetX , shadow.y+hCenter+offsetY , shadowPaint);
			}
		}

		// +++++++++++++++++++ underground +++++++++++++++++++
		Path gridPath = new Path();
	
		float azi;
		// Used as a horizontal distance, this small radius makes both paths below a thin upright
		// cylinder at the centre.
		float alt = 0.025f;
	
		// The ground band uses bearing 0, so unlike the sky outline it is not turned by the
		// bearing. It runs along azimuths 90 to 270 at ground level, then back at height scale.
		start = toPixel(90, alt, 0, this.tilt, diameterF, 0);
		gridPath.moveTo(start.x + wCenter + offsetX, start.y
			+ hCenter + offsetY);
		for (int i = 90; i <= 270; i += 10) {
			azi = (float) i;
			pt = toPixel(azi, alt, 0, this.tilt, diameterF, 0);
			gridPath.lineTo(pt.x + wCenter + offsetX,
					pt.y + hCenter + offsetY);
		}
		pt = toPixel(270, alt, this.scale, this.tilt, diameterF, 0);
		gridPath.lineTo(pt.x + wCenter + offsetX,
				pt.y + hCenter + offsetY);
		for (int i = 270; i >= 90; i -= 10) {
			azi = (float) i;
			pt = toPixel(azi, alt, this.scale, this.tilt, diameterF,
					0);
			gridPath.lineTo(pt.x + wCenter + offsetX,
					pt.y + hCenter + offsetY);
		}
		gridPath.close();

		// The top disc of the cylinder: a full circle of radius alt at height scale.
		Path southGridPath = new Path();

		start = toPixel(0, alt, this.scale, this.tilt, diameterF, 0);
		southGridPath.moveTo(start.x + wCenter + offsetX, start.y
				+ hCenter + offsetY);
		for (int i = 0; i <= 360; i += 10) {
			azi = (float) i;
			pt = toPixel(azi, alt, this.scale, this.tilt, diameterF,
					0);
			southGridPath.lineTo(pt.x + wCenter + offsetX,
					pt.y + hCenter + offsetY);
		}
		southGridPath.close();
	
		// Each path is stroked and then filled; the fill is drawn second and covers the inner half
		// of the stroke.
		canvas.drawPath(gridPath, gridPaint);
		canvas.drawPath(gridPath, gridFillPaint);
		canvas.drawPath(southGridPath, gridPaint);
		canvas.drawPath(southGridPath, gridFillPaint);

		// +++++++++++++++++++ trail +++++++++++++++++++
		if (trail != null && trail.size() > 0) {
		
			Path trailPath = new Path();
			// Unlike the rays, the trail is projected with its full altitude, so it rises above
			// the horizon ring.
			pt = toPixelFromPosition(trail.get(0), this.tilt, diameterF,
					this.bearing);

			trailPath.moveTo(pt.x + wCenter + offsetX, pt.y + hCenter + offsetY);
		
			for (int i = 1; i < trail.size(); i++) {
				pt = toPixelFromPosition(trail.get(i), this.tilt, diameterF,
						this.bearing);
				trailPath.lineTo(pt.x + wCenter + offsetX, pt.y + hCenter
						+ offsetY);
			}

			if (body == CelestialBody.Moon) {
				canvas.drawPath(trailPath,
						moonTrailPaint);
			} else if (body == CelestialBody.Sun) {
				canvas.drawPath(trailPath,
						sunTrailPaint);
			}
		}
		// +++++++++++++++++++ hours on the trail +++++++++++++++++++
		for (int i = 0; i < 24; i++) {
			if (hourPositions[i] != null) {

				pt = toPixelFromPosition(hourPositions[i], this.tilt,
						diameterF, this.bearing);
				float ptX, ptY;
				ptX = pt.x + wCenter + offsetX;
				ptY = pt.y + hCenter + offsetY;
				if (body == CelestialBody.Sun) {
					canvas.drawCircle(ptX, ptY, 10, sunHourPaint);
				} else if (body == CelestialBody.Moon) {
					canvas.drawCircle(ptX, ptY, 10, moonHourPaint);
				}
				// The hour in 12-hour form: 0 gives "12am" and 13 gives "1pm".
				canvas.drawText(((i + 11) % 12 + 1) + ((i < 12) ? "am" : "pm"), ptX - 10, ptY + 5, hourTextPaint);
			}
		}
		// +++++++++++++++++++ marker +++++++++++++++++++
		if (currentPosition != null) {
		
			// Below the horizon, the marker is placed on the horizon ring at the body's azimuth
			// and drawn as a small 10 px ring, instead of a filled 25 px disc with an outline.
			boolean underground = (currentPosition.getAltitude() < 0);
			if (underground) {
				pt = toPixel((float) currentPosition.getAzimuth(), 1, 0, this.tilt,
						diameterF, this.bearing);
			} else {
				pt = toPixelFromPosition(currentPosition, this.tilt,
						diameterF, this.bearing);
			}
		
			float ptX = pt.x + wCenter + offsetX;
			float ptY = pt.y + hCenter + offsetY;
		
			if (body == CelestialBody.Sun) {
				if (underground) {
					canvas.drawCircle(ptX, ptY, 10, sunMarkerPaint);
				} else {
					canvas.drawCircle(ptX, ptY, 25, sunHourPaint);
					canvas.drawCircle(pt.x + wCenter + offsetX,
							pt.y + hCenter + offsetY, 25, sunMarkerPaint);
				}
			} else if (body == CelestialBody.Moon) {
				if (underground) {
					canvas.drawCircle(ptX, ptY, 10, moonMarkerPaint);
				} else {
					canvas.drawCircle(ptX, ptY, 25, moonHourPaint);
					canvas.drawCircle(pt.x + wCenter + offsetX,
							pt.y + hCenter + offsetY, 25, moonMarkerPaint);
				}
			}
		}
	}

}
