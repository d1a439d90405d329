/*
 * Custom Android view that draws a tilted horizon disc for the sun or the moon: the horizon rim,
 * rise and set azimuth lines with their times, the current azimuth and shadow, a small upright
 * marker of height fraction at the centre, the day's visible path, hourly dots and the current
 * position. setParameters is the entry point: it stores a copy of its inputs and, when the date,
 * place or body differ, calls updatePositions to recompute the cached rise, set, hourly and path
 * data before invalidating; onDraw only reads those cached fields. Every drawn point goes through
 * projectToScreen, which returns offsets from the centre that callers shift by half the view size
 * plus offsetX and offsetY. Until setParameters has run, onDraw draws only the rim and the centre
 * marker.
 */
package com.example.rainer.sunlocator.MapActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tallenor.sunlocator.app.SolarSettings.CelestialBody;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SunTimes;
import astro.SolarCalculator;

/**
 * Holds the last parameters and the positions derived from them, so redraws caused by tilt,
 * bearing or fraction changes reuse cached astronomy instead of recomputing it.
 */
public class MapDrawView extends View {

    /**
     * Formats rise and set labels; setParameters gives it the time zone of the supplied calendar,
     * so times show in that calendar's local zone.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Height of the centre marker in unit-radius terms; it also scales the shadow length in
     * onDraw.
     */
    float fraction = 0.5f;
    /**
     * The -1 starting values differ from typical inputs, so the first setParameters call registers
     * a change; date being null forces it anyway.
     */
    float tilt = -1.0f;
    float bearing = -1.0f;
    float zoom = -1.0f;

    /**
     * Stays null until the first setParameters call and is always a private clone of the caller's
     * calendar.
     */
    GregorianCalendar date = null;
    LatLng location = null;
    CelestialBody body;

    /**
     * Refreshed on every position update, unlike the fields below, which are rebuilt only when the
     * day, place or body changes.
     */
    AzAlt currentPosition = null;
    /**
     * Samples along the visible arc, in time order for the rise-and-set cases; onDraw joins
     * consecutive entries with straight segments.
     */
    ArrayList<AzAlt> visiblePositions = null;
    /**
     * risePosition and setPosition are read in onDraw only while riseTime or setTime is non-null,
     * so a stale position left over from an earlier day is never drawn.
     */
    GregorianCalendar setTime = null;
    AzAlt setPosition = null;
    GregorianCalendar riseTime = null;
    AzAlt risePosition = null;
    /**
     * Indexed by hour of day; an entry is null when the body is at or below the horizon at that
     * full hour.
     */
    AzAlt[] hourlyPositions = new AzAlt[24];

    Paint outlinePaint;
    Paint gridPaint;
    Paint fillPaint;
    Paint blueLinePaint;
    Paint redLinePaint;
    Paint hourTextPaint;
    Paint timeTextPaint;

    Paint moonPathPaint;
    Paint sunPathPaint;
    Paint sunDotPaint;
    Paint moonDotPaint;
    Paint sunMarkerPaint;
    Paint moonMarkerPaint;

    /**
     * Its stroke width is set in onDraw from the view size, not here.
     */
    Paint shadowPaint;
    Paint azimuthPaint;


    /**
     * Pixel shift of the drawing centre from the view centre, applied to every point in onDraw;
     * setOffset does not invalidate, so a new value shows on the next draw.
     */
    protected int offsetX = 0;
    protected int offsetY = 0;
    /**
     * Holds pixel offsets relative to the drawing centre as returned by projectToScreen, except
     * that getUnitPx replaces y with an absolute coordinate.
     */
    public class ScreenPoint {
        float x;
        float y;
        public ScreenPoint (float _x, float _y) {
            x = _x; y = _y;
        }
    }

    /**
     * Builds every paint once so onDraw allocates none; only shadowPaint's stroke width changes
     * later.
     */
    public MapDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);

        outlinePaint = new Paint();
        outlinePaint.setStrokeWidth(5.0f);
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(2.0f);
        gridPaint.setColor(Color.DKGRAY);
        gridPaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setColor(Color.LTGRAY);
        fillPaint.setStyle(Paint.Style.FILL);

        blueLinePaint = new Paint();
        blueLinePaint.setStrokeWidth(3.0f);
        blueLinePaint.setColor(Color.BLUE);
        blueLinePaint.setStyle(Paint.Style.STROKE);

        redLinePaint = new Paint();
        redLinePaint.setStrokeWidth(3.0f);
        redLinePaint.setColor(Color.RED);
        redLinePaint.setStyle(Paint.Style.STROKE);

        // Text sizes scale with screen density, so at density 2.0 the hour labels are 24 px and
        // the time labels 36 px; stroke widths and circle radii stay in raw pixels.
        float dps = getContext().getResources().getDisplayMetrics().density;

        hourTextPaint = new Paint();
        hourTextPaint.setStrokeWidth(3.0f);
        hourTextPaint.setColor(Color.BLACK);
        hourTextPaint.setStyle(Paint.Style.FILL);
        hourTextPaint.setTextSize((int)(12 * dps));

        timeTextPaint = new Paint();
        timeTextPaint.setStrokeWidth(3.0f);
        timeTextPaint.setColor(Color.BLACK);
        timeTextPaint.setStyle(Paint.Style.FILL);
        timeTextPaint.setTextSize((int)(18 * dps));

        moonPathPaint = new Paint();
        moonPathPaint.setStrokeWidth(3.0f);
        moonPathPaint.setColor(Color.rgb(76, 156, 255));
        moonPathPaint.setStyle(Paint.Style.STROKE);

        sunPathPaint = new Paint();
        sunPathPaint.setStrokeWidth(3.0f);
        sunPathPaint.setColor(Color.rgb(238, 153, 0));
        sunPathPaint.setStyle(Paint.Style.STROKE);

        sunDotPaint = new Paint();
        sunDotPaint.setColor(Color.rgb(255, 238, 132));
        sunDotPaint.setStyle(Paint.Style.FILL);

        moonDotPaint = new Paint();
        moonDotPaint.setColor(Color.rgb(188, 214, 255));
        moonDotPaint.setStyle(Paint.Style.FILL);

        sunMarkerPaint = new Paint();
        sunMarkerPaint.setStrokeWidth(5.0f);
        sunMarkerPaint.setColor(Color.rgb(238, 153, 0));
        sunMarkerPaint.setStyle(Paint.Style.STROKE);

        moonMarkerPaint = new Paint();
        moonMarkerPaint.setStrokeWidth(5.0f);
        moonMarkerPaint.setColor(Color.rgb(76, 156, 255));
        moonMarkerPaint.setStyle(Paint.Style.STROKE);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(150, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.STROKE);

        azimuthPaint = new Paint();
        azimuthPaint.setStrokeWidth(2.0f);
        azimuthPaint.setColor(Color.GRAY);
        azimuthPaint.setStyle(Paint.Style.STROKE);
    }


    /**
     * Returns azimuth and an altitude value in degrees for one instant; for bodies other than sun
     * and moon it returns null.
     */
    private AzAlt computePosition(GregorianCalendar date, double latitude, double longitude, CelestialBody body) {
        if (body == CelestialBody.Sun) {
            JulianDate deltaT = JulianDate.fromCalendar(date);
            AzAlt position = SolarCalculator.calculate(date, latitude, longitude, deltaT);
            // The second component is 90 minus SolarCalculator's getAltitude(); the rest of the
            // class compares it with 0 as height above the horizon.
            return new AzAlt(position.getAzimuth(), 90.0 - position.getAltitude());
        }
        else if (body == CelestialBody.Moon) {
            MoonCalculator.MoonCoordinates position = MoonCalculator.getMoonCoordinates(date, latitude, longitude, 100.0);
            return new AzAlt(position.azimuth, position.altitude);
        }

        return null;
    }


    /**
     * Maps a point given by azimuth, horizontal radius inR and height inAlt, all in units where 1
     * is the horizon rim, to pixel offsets from the centre, for a view tilted by inTilt degrees
     * and rotated by inHeading degrees.
     */
    private ScreenPoint projectToScreen(float inAzm, float inR, float inAlt, float inTilt, float diameter, float inHeading) {
        // Radius is capped at 10 units, so very long shadows at low altitude end at ten times the
        // rim radius.
        float r = inR > 10.0f ? 10.0f : inR;

        // rotate according to heading
        float rad = diameter / 2.0f;
        // Subtracting the heading turns the disc with the map bearing; a negative remainder is
        // harmless because only cos and sin of it are used.
        double az = (inAzm - inHeading) % 360.0;

        // Azimuth 0 lies along +polX and azimuth 90 along +polY; polY becomes the horizontal
        // screen offset and polX feeds the vertical one.
        double polX = r * Math.cos(Math.toRadians(az));
        double polY = r * Math.sin(Math.toRadians(az));

        // rotate according to tilt
        double theta = Math.toRadians(inTilt); // tilt angle

        double x = polX;
        double y = polY;
        double a = 10.0f;
        double b = 10.0f;

        double A = Math.cos(theta);
        double B = Math.sin(theta);
        // With a and b both 10 the first two terms sum to 100, so denom is sqrt(100 +
        // 10·x·sin(tilt) + x²); pX below equals y/denom·rad·10.
        double denom = Math.sqrt(A * A * b * b + B * B * a * a + x * B * a + x * x);
        double totalRotationAngle = Math.atan(y / denom);

        // Height is capped at 6 units before it shifts the vertical offset.
        float alt = inAlt >= 6 ? 6 : inAlt;

        double orgY = b * Math.cos(theta);
        double orgX = a * Math.sin(theta);
        // At tilt 0 and azimuth 90 the divisor is zero, which in double gives infinity, atan gives
        // pi/2 and the vertical offset becomes 0.
        double altAngle = Math.atan((orgY - alt) / (orgX + x));

        // Worked at tilt 0, heading 0, r 1, height 0: azimuth 0 gives x 1, altAngle atan(10) ≈
        // 1.471, this angle ≈ 0.0997 and pY ≈ -rad (top); azimuth 90 gives pX = rad, pY 0; azimuth
        // 180 gives pY ≈ +rad, so the rim is a circle of radius rad with north up.
        double verticalRotationAngle = (Math.PI / 2) - altAngle - theta;

        // convert rotation to screen offsets
        float pX = (float)(Math.tan(totalRotationAngle) * rad * 10.0);
        // The tangent grows without bound as its angle nears pi/2, so both offsets are clamped to
        // ±4000 px to keep drawing coordinates finite.
        if (pX > 4000) {
            pX = 4000;
        }
        else if (pX < -4000) {
            pX = -4000;
        }

        float pY = (float)(Math.tan(verticalRotationAngle * -1) * rad * 10.0);
        if (pY > 4000) {
            pY = 4000;
        }
        else if (pY < -4000) {
            pY = -4000;
        }

        return new ScreenPoint(pX, pY);
    }


    /**
     * Converts altitude into the disc model: radius cos(altitude) and height sin(altitude), so 0°
     * lands on the rim at height 0 and 30° at radius 0.866 and height 0.5.
     */
    private ScreenPoint projectPosition(AzAlt ap, float inTilt, float diameter, float inHeading) {
        float r = (float)Math.cos(Math.toRadians(ap.getAltitude())); // the closer the altitude is to 90, the smaller the disc is
        float alt = (float)Math.sin(Math.toRadians(ap.getAltitude()));

        float azm = (float)ap.getAzimuth();
        return projectToScreen(azm, r, alt, inTilt, diameter, inHeading);
    }


    /**
     * Requires date, location and body to be set; it is only called from setParameters after they
     * are stored.
     */
    private void updatePositions(boolean dateChanged) {
        currentPosition = computePosition(date, location.latitude, location.longitude, body);

        // Rise, set, hourly and path data are rebuilt only when setParameters reports a different
        // calendar day, place or body, or on the first call. Otherwise only currentPosition is
        // refreshed.
        if (dateChanged) {
            if (body == CelestialBody.Sun) {
                JulianDate deltaT = JulianDate.fromCalendar(date);
                // Only indices 0 (rise) and 2 (set) of the returned array are used here.
                GregorianCalendar[] riseSet = SunTimes.getRiseSetTimes(date, location.latitude, location.longitude, deltaT);
                setTime = riseSet[2];
                riseTime = riseSet[0];
            }
            else if (body == CelestialBody.Moon) {
                // Cleared first so a moon day without a rise or set does not keep the previous
                // day's time.
                riseTime = null;
                setTime = null;
                MoonCalculator.MoonRiseSet moonTimes = MoonCalculator.getMoonRiseSet(date, location.latitude, location.longitude, 100.0);
                if (moonTimes.hasRise) {
                    riseTime = moonTimes.rise;
                }
                if (moonTimes.hasSet) {
                    setTime = moonTimes.set;
                }
            }

            // find positions for rise and set with given location and current date

            if (riseTime != null) {
                risePosition = computePosition(riseTime, location.latitude, location.longitude, body);
            }
            if (setTime != null) {
                setPosition = computePosition(setTime, location.latitude, location.longitude, body);
            }

            // A clone keeps the stored date unchanged while the hours are stepped; seconds and
            // milliseconds carry over from date.
            GregorianCalendar hourTime = (GregorianCalendar)date.clone();
            hourTime.set(Calendar.MINUTE, 0);
            for (int i = 0; i < 24; i++) {
                hourTime.set(Calendar.HOUR_OF_DAY, i);
                AzAlt pos = computePosition(hourTime, location.latitude, location.longitude, body);
                // Dropping hours at or below the horizon stops onDraw from plotting dots under the
                // horizon.
                if (pos.getAltitude() <= 0) {
                    hourlyPositions[i] = null;
                }
                else {
                    hourlyPositions[i] = pos;
                }
            }

            // A fresh list replaces the old one, so onDraw never sees a half-built path mixed with
            // an earlier one.
            visiblePositions = new ArrayList<AzAlt>();
            if (riseTime != null && setTime != null) {
                // When rise precedes set, sampling runs every 30 minutes from the rise while the
                // sample is not after the set; rise 06:10 and set 18:00 give 06:10, 06:40 … 17:40,
                // then the exact 18:00 sample appended below.
                if (riseTime.getTimeInMillis() < setTime.getTimeInMillis()) // rise and set for same day
                {
                    GregorianCalendar nextTime = (GregorianCalendar) riseTime.clone();
                    do {
                        AzAlt pos = computePosition(nextTime, location.latitude, location.longitude, body);
                        visiblePositions.add(pos);
                        nextTime.add(Calendar.MINUTE, 30);
                    }
                    while (nextTime.getTimeInMillis() <= setTime.getTimeInMillis());
                    AzAlt pos = computePosition(setTime, location.latitude, location.longitude, body);
                    visiblePositions.add(pos); // make sure we end at exactly at setTime
                }
                else // set and rise for consecutive days
                {
                    // Here the set comes before the rise on the same calendar day, so the arc runs
                    // from this rise to the set moved one day later.
                    GregorianCalendar nextTime = (GregorianCalendar)riseTime.clone();
                    GregorianCalendar endTime = (GregorianCalendar)setTime.clone();
                    endTime.add(Calendar.DAY_OF_YEAR, 1);

                    do
                    {
                        AzAlt pos = computePosition(nextTime, location.latitude, location.longitude, body);
                        visiblePositions.add(pos);
                        nextTime.add(Calendar.MINUTE, 30);
                    }
                    while (nextTime.getTimeInMillis() <= endTime.getTimeInMillis());
                    AzAlt pos = computePosition(endTime, location.latitude, location.longitude, body);
                    visiblePositions.add(pos); // make sure we end at exactly at endTime
                }
            }
            else if (riseTime != null)
            {
                GregorianCalendar nextTime = (GregorianCalendar)riseTime.clone();
                // With only a rise, it walks forward in 30-minute steps for at most 48 samples
                // (1440 / 30) and stops at the first sample below the horizon.
                for (int i = 0; i < 1440; i += 30) {
                    AzAlt pos = computePosition(nextTime, location.latitude, location.longitude, body);
                    if (pos.getAltitude() >= 0) {
                        visiblePositions.add(pos);
                        nextTime.add(Calendar.MINUTE, 30);
                    }
                    else {
                        break;
                    }
                }
            }
            else if (setTime != null)
            {
                // With only a set, it walks backward from the set instead, so the list runs from
                // the set toward earlier times.
                GregorianCalendar nextTime = (GregorianCalendar)setTime.clone();
                for (int i = 0; i < 1440; i += 30) {
                    AzAlt pos = computePosition(nextTime, location.latitude, location.longitude, body);
                    if (pos.getAltitude() >= 0) {
                        visiblePositions.add(pos);
                        nextTime.add(Calendar.MINUTE, -30);
                    }
                    else {
                        break;
                    }
                }
            }
            else if (riseTime == null && setTime == null) // circumpolar or not any time today
            {
                // Samples 48 instants across 24 hours starting at date's own time, not at
                // midnight, keeping only those at or above the horizon; gaps are then bridged by
                // straight lines when drawn.
                GregorianCalendar nextTime = (GregorianCalendar)date.clone();
                for (int i = 0; i < 1440; i += 30) {
                    AzAlt pos = computePosition(nextTime, location.latitude, location.longitude, body);
                    if (pos.getAltitude() >= 0) {
                        visiblePositions.add(pos);
                    }

                    nextTime.add(Calendar.MINUTE, 30);
                }
            }
        }
    }


    /**
     * currentDate, currentLocation and body must not be null, since each is dereferenced; floats
     * are compared exactly, so any tiny change counts.
     */
    public void setParameters(float tilt, float bearing, float zoom, GregorianCalendar currentDate, LatLng currentLocation, CelestialBody body, float fraction) {
        // Cloning keeps later changes to the caller's calendar from altering the stored date or
        // the equality test on the next call.
        GregorianCalendar dateClone = (GregorianCalendar)currentDate.clone();
        boolean changed = false;
        // Starts true so the first call and any change of place or body rebuild the full day; only
        // a time change within the same day clears it.
        boolean dateChanged = true;
        boolean needsUpdate = false;

        if (this.tilt != tilt) { changed = true; }
        if (this.bearing != bearing) { changed = true; }
        if (this.zoom != zoom) { changed = true; }
        if (!dateClone.equals(date)) {
            changed = true; needsUpdate = true;
            if (date != null) {
                // Same DAY_OF_YEAR and YEAR, read in each calendar's own zone, means the same day,
                // so only currentPosition needs recomputing; 09:00 to 15:00 on one date keeps
                // dateChanged false.
                if (dateClone.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR) &&
                        dateClone.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                    dateChanged = false;
                }
            }
        }
        // These checks come after the date check so a changed place or body overrides a same-day
        // result and forces the full rebuild.
        if (!currentLocation.equals(this.location)) { changed = true; needsUpdate = true; dateChanged = true; }
        if (!body.equals(this.body)) { changed = true; needsUpdate = true; dateChanged = true; }
        if (this.fraction != fraction) { changed = true; }

        // Returning early avoids a redundant invalidate when nothing differs from the stored
        // state.
        if (!changed) {
            return;
        }

        this.tilt = tilt;
        this.bearing = bearing;
        this.zoom = zoom;
        this.date = dateClone;
        this.location = currentLocation;
        this.body = body;
        this.fraction = fraction;

        // Set on every accepted call so labels follow the zone of the newest calendar.
        timeFormat.setTimeZone(currentDate.getTimeZone());

        // Changes to tilt, bearing, zoom or the fraction alone only trigger a redraw.
        if (needsUpdate) {
            updatePositions(dateChanged);
        }

        // Requests a redraw; onDraw then reads the fields stored above.
        invalidate();
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * x is the pixel offset from the centre for unit radius at azimuth 90, at the map's tilt. y is
     * replaced by the absolute vertical centre including offsetY.
     */
    public ScreenPoint getUnitPx() {

        // Uses the same side length as onDraw, so the returned x matches the drawn rim; bearing is
        // ignored because heading 0 is passed.
        int width = getWidth();
        int height = getHeight();
        int side;

        if (width >= height) {
            side = height;
        }
        else {
            side = width;
        }

        side = side - 20;
        // At tilt 0 this returns x = side/2, so a 1080 × 1920 view gives side 1060 and x 530.
        ScreenPoint coord = projectToScreen(90, 1, 0, tilt, side, 0);

        coord.y = height / 2 + offsetY;
        return coord;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int side;

        if (width >= height) {
            side = height;
        }
        else{
            side = width;
        }

        // Side is the shorter view dimension less a 20 px margin; projectToScreen uses half of it
        // as the rim radius.
        side = side - 20;

        // The rim is built from 72 points at 5° steps at unit radius and height 0, so it follows
        // the tilt and the bearing.
        Path circlePath = new Path();
        ScreenPoint coord = projectToScreen(0, 1, 0, tilt, side, bearing);

        circlePath.moveTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);

        for (int azimuth = 0; azimuth < 360; azimuth += 5) {
            coord = projectToScreen(azimuth, 1, 0, tilt, side, bearing);

            circlePath.lineTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);
        }

        circlePath.close();

        canvas.drawPath(circlePath, outlinePaint);

        // draw the sunrise/set line if available

        if (riseTime != null) {
            // Draws a line from the centre to the rim at the rise azimuth, then places the local
            // rise time at its outer end.
            ScreenPoint newC = projectToScreen((float) risePosition.getAzimuth(), 1, 0, tilt, side, bearing);
            canvas.drawLine(width / 2 + offsetX, height /2 + offsetY, newC.x + width / 2 + offsetX, newC.y + height / 2 + offsetY, redLinePaint);

            // These tests use offsets from the centre: labels right of side/2 - 100 move 100 px
            // left and labels below side/2 - 20 move 20 px up so the text stays nearer the middle.
            if (newC.x > side / 2 - 100) {
                newC.x -= 100;
            }
            if (newC.y > side / 2 - 20) {
                newC.y -= 20;
            }
            canvas.drawText(timeFormat.format(riseTime.getTime()), newC.x + width / 2 + offsetX, newC.y + height / 2 + offsetY, timeTextPaint);
        }

        if (setTime != null) {
            ScreenPoint newC = projectToScreen((float)setPosition.getAzimuth(), 1, 0, tilt, side, bearing);
            canvas.drawLine(width / 2 + offsetX, height /2 + offsetY, newC.x + width / 2 + offsetX, newC.y + height / 2 + offsetY, blueLinePaint);

            if (newC.x > side / 2 - 100) {
                newC.x -= 100;
            }
            if (newC.y > side / 2 - 20) {
                newC.y -= 20;
            }
            canvas.drawText(timeFormat.format(setTime.getTime()), newC.x + width / 2 + offsetX, newC.y + height / 2 + offsetY, timeTextPaint);
        }

        // draw a line or two marking the sun's azimuth and shadow (if the sun is above horizon)

        if (currentPosition != null)
        {
            // The gray azimuth line is drawn even when the body is below the horizon.
            ScreenPoint newC = projectToScreen((float)currentPosition.getAzimuth(), 1, 0, tilt, side, bearing);
            canvas.drawLine(width / 2 + offsetX, height /2 + offsetY, newC.x + width / 2 + offsetX, newC.y + height / 2 + offsetY, azimuthPaint);

            if (currentPosition.getAltitude() > 0) {
                // Stroke width is 2.5% of side, so the shadow widens with the view size.
                shadowPaint.setStrokeWidth(0.025f * side);
                // The shadow points opposite the body and its length is fraction / tan(altitude);
                // at 45° with fraction 0.5 it is 0.5 units, and at 10° it is about 2.84.
                newC = projectToScreen((float) ((currentPosition.getAzimuth() + 180.0) % 360), (float) (1.0 / Math.tan(Math.toRadians(currentPosition.getAltitude()) ) * fraction), 0, tilt, side, bearing);
                canvas.drawLine(width / 2 + offsetX, height /2 + offsetY, newC.x + width / 2 + offsetX, newC.y + height / 2 + offsetY, shadowPaint);
            }
        }

        // The centre marker uses heading 0, so it does not turn with the bearing; this outline
        // runs at radius 0.025 from azimuth 90 to 270 at height 0, rises to height fraction and
        // returns, forming the near side of a small cylinder.
        Path sunCirclePath = new Path();
        coord = projectToScreen(90.f, 0.025f, 0.f, tilt, side, 0);

        sunCirclePath.moveTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);

        int azimuth;
        for (azimuth = 90; azimuth <= 270; azimuth += 10) {
            coord = projectToScreen(azimuth, 0.025f, 0.f, tilt, side, 0);
            sunCirclePath.lineTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);
        }
        coord = projectToScreen(270.f, 0.025f, fraction, tilt, side, 0);
        sunCirclePath.lineTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);

        for (azimuth = 270; azimuth >= 90; azimuth -= 10) {
            coord = projectToScreen(azimuth, 0.025f, fraction, tilt, side, 0);
            sunCirclePath.lineTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);
        }

        sunCirclePath.close();

        // A full ring at height fraction forms the top of the marker.
        Path sunAlignmentCirclePath = new Path();
        coord = projectToScreen(0.f, 0.025f, fraction, tilt, side, 0);

        sunAlignmentCirclePath.moveTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);

        for (azimuth = 0; azimuth <= 360; azimuth += 10) {
            coord = projectToScreen(azimuth, 0.025f, fraction, tilt, side, 0);
            sunAlignmentCirclePath.lineTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);
        }

        sunAlignmentCirclePath.close();

        // Each marker path is stroked with the grid paint, then filled over with the light gray
        // fill paint.
        canvas.drawPath(sunCirclePath, gridPaint);
        canvas.drawPath(sunCirclePath, fillPaint);
        canvas.drawPath(sunAlignmentCirclePath, gridPaint);
        canvas.drawPath(sunAlignmentCirclePath, fillPaint);

        // draw paths for the whole day

        if (visiblePositions != null && visiblePositions.size() > 0) {
            // connect the dots of visibility
            Path path = new Path();
            // Uses projectPosition, so points high in the sky sit nearer the centre and raised by
            // their height.
            coord = projectPosition(visiblePositions.get(0), tilt, side, bearing);
            path.moveTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);
            for (int i = 1; i < visiblePositions.size(); i++) {
                coord = projectPosition(visiblePositions.get(i), tilt, side, bearing);
                path.lineTo(coord.x + width / 2 + offsetX, coord.y + height / 2 + offsetY);
            }

            if (body == CelestialBody.Moon) {
                canvas.drawPath(path, moonPathPaint);
            }
            else if (body == CelestialBody.Sun) {
                canvas.drawPath(path, sunPathPaint);
            }
        }

        // Labels print the hour in 12-hour form with "am" below 12 and "pm" from 12, so 13 becomes
        // "1pm" and 0 "12am".
        for (int i = 0; i < 24; i++) {
            if (hourlyPositions[i] != null) {
                ScreenPoint pos = projectPosition(hourlyPositions[i], tilt, side, bearing);
                if (body == CelestialBody.Sun) {
                    canvas.drawCircle(pos.x + width/2 + offsetX, pos.y + height/2 + offsetY, 10.0f, sunDotPaint);
                } else if (body == CelestialBody.Moon) {
                    canvas.drawCircle(pos.x + width/2 + offsetX, pos.y + height/2 + offsetY, 10.0f, moonDotPaint);
                }
                // Label is drawn 10 px left of and 5 px below the dot centre.
                canvas.drawText("" + ((i + 11) % 12 + 1) + ((i < 12) ? "am" : "pm"), pos.x + width/2 - 10.0f + offsetX, pos.y + height/2 + 5.0f + offsetY, hourTextPaint);
            }
        }

        if (currentPosition != null)
        {
            ScreenPoint newC;
            // Below the horizon the body is drawn on the rim at its azimuth as a 10 px hollow
            // circle; above it, a 25 px filled and outlined disc at its projected place.
            boolean belowHorizon = currentPosition.getAltitude() < 0;

            if (belowHorizon) {
                // plot it on the edge of the circle
                newC = projectToScreen((float)currentPosition.getAzimuth(), 1, 0, tilt, side, bearing);
            }
            else {
                // Above the horizon the marker uses the same projection as the path and hourly
                // dots, so it lies on the drawn arc.
                newC = projectPosition(currentPosition, tilt, side, bearing);
            }

            if (body == CelestialBody.Sun) {
                if (belowHorizon) {
                    canvas.drawCircle(newC.x + width/2 + offsetX, newC.y + height/2 + offsetY, 10.0f,sunMarkerPaint);
                }
                else {
                    canvas.drawCircle(newC.x + width/2 + offsetX, newC.y + height/2 + offsetY, 25.0f, sunDotPaint);
                    canvas.drawCircle(newC.x + width/2 + offsetX, newC.y + height/2 + offsetY, 25.0f, sunMarkerPaint);
                }
            } else if (body == CelestialBody.Moon) {
                if (belowHorizon) {
                    canvas.drawCircle(newC.x + width/2 + offsetX, newC.y + height/2 + offsetY, 10.0f, moonMarkerPaint);
                }
                else {
                    canvas.drawCircle(newC.x + width/2 + offsetX, newC.y + height/2 + offsetY, 25.0f, moonDotPaint);
                    canvas.drawCircle(newC.x + width/2 + offsetX, newC.y + height/2 + offsetY, 25.0f, moonMarkerPaint);
                }
            }
        }
    }
}
