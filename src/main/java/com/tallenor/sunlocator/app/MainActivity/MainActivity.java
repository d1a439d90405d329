/*
 * Drives the main screen of a sun and moon calculator: the user picks a location (GPS, typed
 * coordinates, a map picker or a stored list), a date and time, and a time zone, and updateUi
 * turns that state into rise/set, twilight, shadow, season and moon-phase texts plus two graphs
 * and a day/night image. The shared state is position, locationName, calendar and timeZone; input
 * paths set one of them and then call updateUi, which picks one of four layouts depending on which
 * of position and calendar are null. Slow work runs in AsyncTasks whose results reach the views in
 * onPostExecute on the main thread. The current position is written to a private file on refresh
 * and reloaded on a fresh start, while the instance-state bundle covers recreation. Other screens
 * get the date, coordinates, altitude and the tapped view's tag, and picker results return through
 * onActivityResult keyed by request code.
 */
package com.tallenor.sunlocator.app.MainActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SunTimes;
import astro.SolarCalculator;
import astro.Seasons;
import daynight.DayNightMap;
import timezone.TimezoneFetcher;

import com.androidplot.Region;
import com.androidplot.ui.SeriesBundle;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.YValueMarker;
import com.tallenor.sunlocator.app.CameraActivity.CameraActivity;
import com.tallenor.sunlocator.app.CompassCalibrationActivity.CompassCalibrationActivity;
import com.tallenor.sunlocator.app.DayNightActivity.DayNightActivity;
import com.tallenor.sunlocator.app.HelpActivity.HelpActivity;
import com.tallenor.sunlocator.app.MapActivity.MapsActivity;
import com.tallenor.sunlocator.app.MainActivity2.ChooseFromMapActivity;
import com.tallenor.sunlocator.app.MainActivity2.CoordinatesDialog;
import com.tallenor.sunlocator.app.MainActivity2.PositionListActivity;
import com.tallenor.sunlocator.app.MainActivity2.TimezoneListActivity;
import com.tallenor.sunlocator.app.MoonIcon;
import com.tallenor.sunlocator.app.ServerSettings;
import com.tallenor.sunlocator.app.SunTopo.TopoActivity;
import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own Play services connection callback, fused-location listener, coordinate-dialog
 * listener and TimezoneFetcher host, so those components call straight back into the fields below.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, CoordinatesDialog.Listener, TimezoneFetcher.Host {

    /**
     * Selects what a graph task computes; GraphTask handles DAY_ELEVATION and YEAR_SUNSET, while
     * MoonGraphTask ignores its argument and plots moon phase whatever it is given.
     */
    public enum GraphType {
        DAY_ELEVATION, YEAR_SUNSET, Moon
    }

    /**
     * Built and connected in onCreate, connected again in onStart and disconnected in onStop;
     * getLocationGPS catches the IllegalStateException its use can raise.
     */
    GoogleApiClient apiClient = null;
    /**
     * Built in onCreate with balanced power and a one-second interval; each requestLocationUpdates
     * call in this class passes this same request.
     */
    LocationRequest locationRequest = null;
    /**
     * Latest location reading from the fused provider; only getLocationGPS copies it into
     * position, so an update by itself does not change the screen.
     */
    Location location = null;
    /**
     * Selected coordinates; null means no location yet, which updateUi shows as a prompt and which
     * the launch and graph methods test before use.
     */
    LatLng position = null;
    /**
     * Empty when the position has no name, as after GPS or typed coordinates; updateUi then shows
     * only the coordinates.
     */
    String locationName = "";
    /**
     * Passed to the camera, map, topo and day/night screens; reset to 500 when coordinates are
     * typed and replaced by the reading's altitude after a GPS choice.
     */
    double altitude = 500;
    /**
     * Date and time being shown; null means not set. setTimezone replaces it with a calendar in
     * the new zone holding the same instant.
     */
    GregorianCalendar calendar = null;
    TextView locationText = null;
    TextView timeText = null;
    TextView timezoneText = null;
    TextView sunInfoText = null;
    TextView notSetText = null;
    TextView graphInfoText = null;
    TextView moonGraphInfoText = null;
    Button saveLocationButton=null;
    Button timezoneButton=null;
    CardView sunCard=null;
    CardView moonCard=null;
    XYPlot sunPlot;
    XYPlot moonPlot;
    /**
     * Zone shared by calendar and the four formatters; setTimezone changes all of them together so
     * times and labels agree.
     */
    TimeZone timeZone;
    /**
     * True while the screen follows the clock; saved in the bundle so recreation builds calendar
     * as now instead of restoring chosenDate. Cleared by setDate and setTime, set again by
     * getCurrentTime.
     */
    boolean useCurrentTime=true;
    ImageView dayNightImage;
    /**
     * Request codes that route onActivityResult; permission requests use the separate codes 1 and
     * 2 handled in onRequestPermissionsResult.
     */
    int mapRequestCode = 1;
    int storageRequestCode = 21;
    int timezoneRequestCode = 22;
    /**
     * May stay null if construction fails twice; DayNightImageTask and onDestroy check for that
     * before use.
     */
    DayNightMap dayNightRenderer;
    /**
     * Formatters use the default locale and are rezoned together in setTimezone; a
     * SimpleDateFormat also formats a Number as epoch milliseconds, which the graph axis labels
     * and readouts rely on.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * View tapped before the camera permission dialog; onRequestPermissionsResult hands it back to
     * showCamera so its tag is still available after the grant.
     */
    View pendingCameraView=null;

    /**
     * Restores the last used position from the private file written by saveCurrentPosition. Each
     * line must hold name;lat;lon;zoneID; lines with another field count or unparsable numbers are
     * skipped, and a later valid line overrides an earlier one. A missing or unreadable file
     * raises IOException, which leaves the current values untouched.
     */
    private void loadSavedPosition() {
        try {

            FileInputStream fos = openFileInput("SunLocatorCurrentPositionList");
            InputStreamReader reader = new InputStreamReader(fos);
            BufferedReader breader = new BufferedReader(reader);
            String line;
            while ((line = breader.readLine()) != null) {
                String fields[] = line.split(";");
                if (fields.length != 4) {
                    continue;
                }
                try {
                    String n = fields[0].trim();
                    // Locale.US matches the writer, so a decimal point is expected whatever the
                    // device locale is.
                    NumberFormat format = DecimalFormat.getInstance(Locale.US);
                    double latd = format.parse(fields[1]).doubleValue();
                    double longd = format.parse(fields[2]).doubleValue();
                    // Reached only after both numbers parse, so zone and coordinates come from the
                    // same line; a line failing here leaves the previous values in place.
                    timeZone = TimeZone.getTimeZone(fields[3]);
                    position = new LatLng(latd, longd);
                    // An empty stored name is replaced by a localized label so the restored
                    // position still shows a name.
                    if (n.isEmpty()) {
                        n = getString(R.string.MainLastUsedLocation);
                    }
                    locationName = n;
                } catch (NumberFormatException | ParseException ex) {
                    continue;
                }
            }
            // Closing the buffered reader also closes the wrapped file stream.
            breader.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Reports whether the package named in the call is installed; getApplicationInfo throws
     * NameNotFoundException when it is not.
     */
    private boolean isMapsInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Overwrites the private file with one line, name;lat;lon;zoneID, which loadSavedPosition
     * reads back. Coordinates are cut to four decimals in US format, so 12.345678 becomes 12.3457.
     * Needs position and timeZone to be non-null; write errors are ignored.
     */
    private void saveCurrentPosition() {

        NumberFormat format = DecimalFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(4);
        String s = (locationName.isEmpty() ? "" : locationName) +
                ";" + format.format(position.latitude) +
                ";" + format.format(position.longitude) +
                ";" + timeZone.getID() +
                "\n";
        // MODE_PRIVATE replaces the previous contents, so the file holds only the latest position;
        // try-with-resources closes the stream on both paths.
        try (FileOutputStream fos = openFileOutput("SunLocatorCurrentPositionList", MODE_PRIVATE)) {
            fos.write(s.getBytes());

        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Rebuilds the screen from position, calendar and timeZone. With neither set, or with only one
     * of them, it writes a prompt into notSetText, hides the sun and moon cards and returns early;
     * with both it computes the sun and moon figures on the main thread and starts the two graph
     * tasks and the day/night render. Any branch with a position also calls saveCurrentPosition,
     * so refreshing persists the location.
     */
    private void updateUi() {

        // Nothing chosen yet: every field shows a placeholder and both the save and time zone
        // buttons are hidden.
        if (position == null && calendar == null) {
            locationText.setText(R.string.TagUnknown);
            saveLocationButton.setVisibility(View.GONE);
            timeText.setText(R.string.TagNotSet);
            timezoneText.setText(R.string.TagNotSet);
            notSetText.setText(R.string.MainSetLocationDate);
            notSetText.setVisibility(View.VISIBLE);
            sunCard.setVisibility(View.GONE);
            moonCard.setVisibility(View.GONE);
            timezoneButton.setVisibility(View.GONE);
            return;
        }

        // Time is known but location is not: the time and zone texts are still filled in from
        // calendar and timeZone.
        if (position == null) {
            locationText.setText(R.string.TagUnknown);
            saveLocationButton.setVisibility(View.GONE);
            notSetText.setText(R.string.MainSetLocation);
            notSetText.setVisibility(View.VISIBLE);
            sunCard.setVisibility(View.GONE);
            moonCard.setVisibility(View.GONE);
            timezoneButton.setVisibility(View.GONE);
            timeText.setText(dateTimeFormat.format(calendar.getTime()));
            // inDaylightTime picks the summer or standard variant of the zone name for the shown
            // instant, both in long and short form.
            timezoneText.setText(timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.LONG) + " (" +
                    timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT) + ")");
            return;
        }

        // Location is known but time is not: coordinates are shown and can be saved, but nothing
        // needing a date is computed.
        if (calendar == null) {
            timeText.setText(R.string.TagNotSet);
            timezoneText.setText(R.string.TagNotSet);
            String s = (locationName.isEmpty() ? "" : locationName + "\n") +
                    "Lat: " + String.format("%.4f", position.latitude) +
                    "\nLon: " + String.format("%.4f", position.longitude);
            locationText.setText(s);
            saveLocationButton.setVisibility(View.VISIBLE);
            saveCurrentPosition();
            notSetText.setVisibility(View.VISIBLE);
            sunCard.setVisibility(View.GONE);
            moonCard.setVisibility(View.GONE);
            timezoneButton.setVisibility(View.GONE);
            notSetText.setText(R.string.MainSetDateTime);
            return;
        }
        // From here both position and calendar are non-null, so the computations below dereference
        // them freely.
        saveLocationButton.setVisibility(View.VISIBLE);
        timezoneButton.setVisibility(View.VISIBLE);
        saveCurrentPosition();
        String s = (locationName.isEmpty() ? "" : locationName + "\n") +
                "Lat: " + String.format("%.4f", position.latitude) +
                "\nLon: " + String.format("%.4f", position.longitude);
        locationText.setText(s);
        timeText.setText(dateTimeFormat.format(calendar.getTime()));
        timezoneText.setText(timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.LONG) + " (" +
                timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT) + ")");
        notSetText.setVisibility(View.GONE);
        sunCard.setVisibility(View.VISIBLE);
        moonCard.setVisibility(View.VISIBLE);

        // Output of the sun

        AzAlt currentPosition = SolarCalculator.calculate(calendar, position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
        // Rise/set array: index 0 is sunrise, 1 solar noon, 2 sunset; an entry is null when that
        // event does not occur on the day.
        GregorianCalendar[] when = SunTimes.getRiseSetTimes(calendar, position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
        // Twilight crossings at sun elevations of -6, -12 and -18 degrees, plus +6 for the upper
        // edge of golden hour; index 0 holds the morning crossing.
        GregorianCalendar[] whenCivilTwilight = SunTimes.getTwilightTimes(-6.0, calendar, position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
        GregorianCalendar[] whenNauticalTwilight = SunTimes.getTwilightTimes(-12.0, calendar, position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
        GregorianCalendar[] whenAstronomicalTwilight = SunTimes.getTwilightTimes(-18.0, calendar, position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
        GregorianCalendar[] whenGoldenHour = SunTimes.getTwilightTimes(6.0, calendar, position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
        String statBlueMorning = getString(R.string.TagNone);
        String statBlueEvening = getString(R.string.TagNone);
        String statGoldenMorning = getString(R.string.TagNone);
        String statGoldenEvening = getString(R.string.TagNone);
        // Morning blue hour spans civil dawn to sunrise and is shown only when both exist;
        // otherwise the none label stays.
        if (whenCivilTwilight[0] != null && when[0] != null) {
            statBlueMorning = timeFormat.format(whenCivilTwilight[0].getTime()) +
                    " - " + timeFormat.format(when[0].getTime());
        }
        // Evening blue hour runs from sunset to civil dusk. Index 1 of a getTwilightTimes
        // result is the evening crossing.
        if (whenCivilTwilight[1] != null && when[2] != null) {
            statBlueEvening = timeFormat.format(when[2].getTime()) +
                    " - " + timeFormat.format(whenCivilTwilight[1].getTime());
        }
        // Golden hour runs from sunrise until the sun climbs to +6 degrees in the morning, and
        // from its fall to +6 until sunset in the evening.
        if (when[0] != null && whenGoldenHour[0] != null) {
            statGoldenMorning = timeFormat.format(when[0].getTime()) +
                    " - " + timeFormat.format(whenGoldenHour[0].getTime());
        }
        if (when[2] != null && whenGoldenHour[1] != null) {
            statGoldenEvening = timeFormat.format(whenGoldenHour[1].getTime()) +
                    " - " + timeFormat.format(when[2].getTime());

        }

        // Each event label falls back to the none label when its entry is null; otherwise the
        // azimuth is recomputed at the event instant itself, giving text like 06:12 [Azi: 85.3°].
        String sunrise = getString(R.string.TagNone);
        if (when[0] != null) {
            String when0 = timeFormat.format(when[0].getTime());
            AzAlt sunposition = SolarCalculator.calculate(when[0],
                    position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
            sunrise = when0 + " [Azi: " + String.format("%.1f", sunposition.getAzimuth()) + "°]";
        }

        String solarNoon = getString(R.string.TagNone);
        if (when[1] != null) {
            String when1 = timeFormat.format(when[1].getTime());
            AzAlt sunposition = SolarCalculator.calculate(when[1],
                    position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
            // The solar altitude value is subtracted from 90 here and elsewhere, so the shown
            // elevation is 90 minus that value; 40.0 gives Ele: 50.0°.
            solarNoon = when1 + " [Ele: " + String.format("%.1f", 90.0 - sunposition.getAltitude()) + "°]";
        }

        String sunset = getString(R.string.TagNone);
        if (when[2] != null) {
            String when2 = timeFormat.format(when[2].getTime());
            AzAlt sunposition = SolarCalculator.calculate(when[2],
                    position.latitude, position.longitude, JulianDate.fromCalendar(calendar));
            sunset = when2 + " [Azi: " + String.format("%.1f", sunposition.getAzimuth()) + "°]";
        }
        // Each twilight text uses the none label when its crossing is null.
        String civilDawn = (whenCivilTwilight[0] == null ? getString(R.string.TagNone) : timeFormat.format(whenCivilTwilight[0].getTime()));

        String civilDusk = (whenCivilTwilight[1] == null ? getString(R.string.TagNone) : timeFormat.format(whenCivilTwilight[1].getTime()));

        String nauticalDawn = (whenNauticalTwilight[0] == null ? getString(R.string.TagNone) : timeFormat.format(whenNauticalTwilight[0].getTime()));

        String nauticalDusk = (whenNauticalTwilight[1] == null ? getString(R.string.TagNone) : timeFormat.format(whenNauticalTwilight[1].getTime()));

        String astronomicalDawn = (whenAstronomicalTwilight[0] == null ? getString(R.string.TagNone) : timeFormat.format(whenAstronomicalTwilight[0].getTime()));

        String astronomicalDusk = (whenAstronomicalTwilight[1] == null ? getString(R.string.TagNone) : timeFormat.format(whenAstronomicalTwilight[1].getTime()));

        // Day length is sunset minus sunrise. If sunset is earlier in clock time, it is moved one
        // day later: rise 22:00 and set 02:00 give -20 h, so the set becomes 02:00 next day and
        // the length 4 h.
        String duration = getString(R.string.TagNone);
        if (when[0] != null && when[2] != null) {
            long lengthMS = when[2].getTimeInMillis() - when[0].getTimeInMillis();
            if (lengthMS < 0) {
                GregorianCalendar plusOne = (GregorianCalendar) when[2].clone();
                plusOne.add(Calendar.DAY_OF_YEAR, 1);
                lengthMS = plusOne.getTimeInMillis() - when[0].getTimeInMillis();
            }
            // The cast turns lengthMS into an int before dividing, which holds for spans under
            // about 24.8 days; 45,000,000 ms is 750 min, shown as 12h 30min.
            int mins = (int) lengthMS / (1000 * 60);
            int hours = mins / 60;
            mins = mins - 60 * hours;
            duration = hours + "h " + mins + "min";
        }

        // Shadow length of a vertical post
        double postHeight = 1.0;
        // Sun elevation in degrees; a shadow ratio is printed only above the horizon, otherwise
        // the not-visible label stays.
        double alt = 90.0 - currentPosition.getAltitude();
        String shadowtext = getString(R.string.TagNotVisible);
        if (alt > 0) {
            // Shadow length per unit of post height is 1/tan(elevation): 45° prints 1:1.00 and 30°
            // prints 1:1.73.
            shadowtext = "1:" + String.format("%.2f", postHeight / Math.tan(Math.toRadians(alt)));
        }

        // Each season event is computed for the shown year in timeZone, then given a day length by
        // running rise/set on the event's own calendar with the same next-day rollover as above.
        int year = calendar.get(Calendar.YEAR);
        GregorianCalendar winterSolstice = Seasons.winterSolstice(year, this.position.latitude, this.timeZone);

        GregorianCalendar summerSolstice = Seasons.summerSolstice(calendar.get(Calendar.YEAR), this.position.latitude, this.timeZone);

        String winterSolsticeText = getString(R.string.TagNone);
        // Solstice and equinox texts put the event's date and time on the first line and, only
        // when both rise and set exist that day, the day length on the second.
        if (winterSolstice != null) {
            winterSolsticeText = dateTimeFormat.format(winterSolstice.getTime()) +
                    "\n";
            GregorianCalendar[] whenWithDay = SunTimes.getRiseSetTimes(winterSolstice, this.position.latitude, this.position.longitude, JulianDate.fromCalendar(calendar));
            if (whenWithDay[0] != null && whenWithDay[2] != null) {
                long lengthMS = whenWithDay[2].getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                if (lengthMS < 0) {
                    GregorianCalendar plusOne = (GregorianCalendar) whenWithDay[2].clone();
                    plusOne.add(Calendar.DAY_OF_YEAR, 1);
                    lengthMS = plusOne.getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                }
                int mins = (int) lengthMS / (1000 * 60);
                int hours = mins / 60;
                mins = mins - 60 * hours;
                winterSolsticeText += getString(R.string.TagDayDuration) + ": " + hours + "h " + mins + "min";
            }
        }

        String summerSolsticeText = getString(R.string.TagNone);
        if (summerSolstice != null) {
            summerSolsticeText = dateTimeFormat.format(summerSolstice.getTime()) +
                    "\n";
            GregorianCalendar[] whenWithDay = SunTimes.getRiseSetTimes(summerSolstice, this.position.latitude, this.position.longitude, JulianDate.fromCalendar(calendar));
            if (whenWithDay[0] != null && whenWithDay[2] != null) {
                long lengthMS = whenWithDay[2].getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                if (lengthMS < 0) {
                    GregorianCalendar plusOne = (GregorianCalendar) whenWithDay[2].clone();
                    plusOne.add(Calendar.DAY_OF_YEAR, 1);
                    lengthMS = plusOne.getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                }
                int mins = (int) lengthMS / (1000 * 60);
                int hours = mins / 60;
                mins = mins - 60 * hours;
                summerSolsticeText += getString(R.string.TagDayDuration) + ": " + hours + "h " + mins + "min";
            }
        }
        // Equinoxes follow the same pattern as the solstices: a null result keeps the none label.
        GregorianCalendar springEquinox = Seasons.springEquinox(calendar.get(Calendar.YEAR), this.position.latitude, this.timeZone);
        GregorianCalendar autumnEquinox = Seasons.autumnEquinox(calendar.get(Calendar.YEAR), this.position.latitude, this.timeZone);

        String springEquinoxText = getString(R.string.TagNone);
        if (springEquinox != null) {
            springEquinoxText = dateTimeFormat.format(springEquinox.getTime()) +
                    "\n";
            GregorianCalendar[] whenWithDay = SunTimes.getRiseSetTimes(springEquinox, this.position.latitude, this.position.longitude, JulianDate.fromCalendar(calendar));
            if (whenWithDay[0] != null && whenWithDay[2] != null) {
                long lengthMS = whenWithDay[2].getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                if (lengthMS < 0) {
                    GregorianCalendar plusOne = (GregorianCalendar) whenWithDay[2].clone();
                    plusOne.add(Calendar.DAY_OF_YEAR, 1);
                    lengthMS = plusOne.getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                }
                int mins = (int) lengthMS / (1000 * 60);
                int hours = mins / 60;
                mins = mins - 60 * hours;
                springEquinoxText += getString(R.string.TagDayDuration) + ": " + hours + "h " + mins + "min";
            }
        }
        String autumnEquinoxText = getString(R.string.TagNone);
        if (autumnEquinox != null) {
            autumnEquinoxText = dateTimeFormat.format(autumnEquinox.getTime()) +
                    "\n";
            GregorianCalendar[] whenWithDay = SunTimes.getRiseSetTimes(autumnEquinox, this.position.latitude, this.position.longitude, JulianDate.fromCalendar(calendar));
            if (whenWithDay[0] != null && whenWithDay[2] != null) {
                long lengthMS = whenWithDay[2].getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                if (lengthMS < 0) {
                    GregorianCalendar plusOne = (GregorianCalendar) whenWithDay[2].clone();
                    plusOne.add(Calendar.DAY_OF_YEAR, 1);
                    lengthMS = plusOne.getTimeInMillis() - whenWithDay[0].getTimeInMillis();
                }
                int mins = (int) lengthMS / (1000 * 60);
                int hours = mins / 60;
                mins = mins - 60 * hours;
                autumnEquinoxText += getString(R.string.TagDayDuration) + ": " + hours + "h " + mins + "min";
            }
        }

        ((TextView) findViewById(R.id.sunrise)).setText(sunrise);
        ((TextView) findViewById(R.id.sunset)).setText(sunset);
        ((TextView) findViewById(R.id.duration)).setText(duration);
        ((TextView) findViewById(R.id.civilDawn)).setText(civilDawn);
        ((TextView) findViewById(R.id.civilDusk)).setText(civilDusk);
        ((TextView) findViewById(R.id.nauticalDawn)).setText(nauticalDawn);
        ((TextView) findViewById(R.id.nauticalDusk)).setText(nauticalDusk);
        ((TextView) findViewById(R.id.astronomicalDawn)).setText(astronomicalDawn);
        ((TextView) findViewById(R.id.astronomicalDusk)).setText(astronomicalDusk);
        ((TextView) findViewById(R.id.solarNoon)).setText(solarNoon);
        // The heading names the clock time that the current azimuth, elevation and shadow ratio
        // refer to.
        TextView tView = (TextView) findViewById(R.id.currentSun);
        tView.setText(getString(R.string.SunPositionAt) + " " + timeFormat.format(calendar.getTime()));

        ((TextView) findViewById(R.id.currentAzimuth)).setText(String.format("%.1f", currentPosition.getAzimuth()) + "°");
        ((TextView) findViewById(R.id.currentElevation)).setText(String.format("%.1f", 90.0 - currentPosition.getAltitude()) + "°");
        ((TextView) findViewById(R.id.shadowRatio)).setText(shadowtext);
        ((TextView) findViewById(R.id.bluehourmorning)).setText(statBlueMorning);
        ((TextView) findViewById(R.id.bluehourevening)).setText(statBlueEvening);
        ((TextView) findViewById(R.id.goldenhourmorning)).setText(statGoldenMorning);
        ((TextView) findViewById(R.id.goldenhourevening)).setText(statGoldenEvening);


        ((TextView) findViewById(R.id.winterSolstice)).setText(winterSolsticeText);
        ((TextView) findViewById(R.id.summerSolstice)).setText(summerSolsticeText);
        ((TextView) findViewById(R.id.springEquinox)).setText(springEquinoxText);
        ((TextView) findViewById(R.id.autumnEquinox)).setText(autumnEquinoxText);

        // Draw sun graph
        new GraphTask().execute(GraphType.DAY_ELEVATION);

        // The background render gets a clone, so later changes to calendar on the main thread
        // cannot shift the instant it draws.
        new DayNightImageTask().execute((GregorianCalendar) calendar.clone());

        // Output for the moon

        MoonCalculator.MoonCoordinates moonposition = MoonCalculator.getMoonCoordinates(calendar, this.position.latitude, this.position.longitude, 100.0);
        // Rise and set come with hasRise and hasSet flags; when a flag is false the matching time
        // is not read and the none label stays.
        MoonCalculator.MoonRiseSet moonData = MoonCalculator.getMoonRiseSet(calendar, this.position.latitude, this.position.longitude, 100.0);
        String moonshadowtext = getString(R.string.TagNotVisible);
        // Moon altitude is used directly, unlike the sun's 90-minus value, and gives the same
        // 1/tan shadow ratio when above the horizon.
        if (moonposition.altitude > 0) {
            moonshadowtext = "1:" + String.format("%.2f", postHeight / Math.tan(Math.toRadians(moonposition.altitude)));
        }

        String moonRise = getString(R.string.TagNone);
        if (moonData.hasRise) {
            String when1 = timeFormat.format(moonData.rise.getTime());
            // The rise azimuth comes from recomputing moon coordinates at the rise instant; the
            // set azimuth below is found the same way.
            moonRise = when1 + " [Azi: " + String.format("%.1f", MoonCalculator.getMoonCoordinates(moonData.rise, position.latitude, position.longitude, 100.0).azimuth) + "°]";
        }

        String moonSet = getString(R.string.TagNone);
        if (moonData.hasSet) {
            String when1 = timeFormat.format(moonData.set.getTime());
            moonSet = when1 + " [Azi: " + String.format("%.1f", MoonCalculator.getMoonCoordinates(moonData.set, position.latitude, position.longitude, 100.0).azimuth) + "°]";
        }


        ((TextView) findViewById(R.id.moonAzi)).setText(String.format("%.1f", moonposition.azimuth) + "°");
        ((TextView) findViewById(R.id.moonEle)).setText(String.format("%.1f", moonposition.altitude) + "°");
        // The phase text set below is signed: its magnitude times 100 is the percentage and its
        // sign picks the label, so -0.42 reads 42% (waning) and 0.42 reads 42% (waxing).
        tView = (TextView) findViewById(R.id.currentMoon);
        tView.setText(getString(R.string.MoonPosition) + " " + timeFormat.format(calendar.getTime()));
        ((TextView) findViewById(R.id.moonRise)).setText(moonRise);
        ((TextView) findViewById(R.id.moonSet)).setText(moonSet);
        ((TextView) findViewById(R.id.moonShadow)).setText(moonshadowtext);

        ((TextView) findViewById(R.id.moonPhase)).setText(String.format("%.0f", 100.0 * Math.abs(moonposition.phase)) + "% (" +
                getString((moonposition.phase < 0 ? R.string.MoonWaning : R.string.MoonWaxing)) + ")");

        // The moon icon is retried once after an OutOfMemoryError and a garbage-collection hint; a
        // second failure shows a snackbar, any other exception is only logged, and in both cases
        // the previous image stays.
        Bitmap bmp = null;
        try {
            bmp = MoonIcon.renderMoonIcon(this, moonposition.phase, this.position.latitude, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (java.lang.OutOfMemoryError ex) {
            ex.printStackTrace();
            System.gc();
            try {
                bmp = MoonIcon.renderMoonIcon(this, moonposition.phase, this.position.latitude, 100);
            } catch (OutOfMemoryError ex2) {
                ex2.printStackTrace();
                showSnackbar("Out of Memory; can't get Moon image");
            }
        }
        if (bmp != null) {
            ImageView image = findViewById(R.id.moonImage);
            image.setImageBitmap(bmp);
        }
        // The sun card footnote names the zone the times are in, using the short daylight or
        // standard name for the shown instant.
        sunInfoText.setText(getString(R.string.TimezoneInfo)+
                " "+timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT));
        // The year-long moon phase graph is recomputed in the background on each full refresh.
        new MoonGraphTask().execute(GraphType.Moon);
    }

    /**
     * Only stores the reading; getLocationGPS uses it on the next press, as this callback does not
     * refresh the screen.
     */
    @Override
    public void onLocationChanged(Location loc) {
        location = loc;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection is only logged; later getLastLocation calls then find no reading.
        System.err.println("Connection failed");
    }

    /**
     * Snackbars attach to the coordinator layout; TimezoneFetcher messages also arrive here
     * through showMessage.
     */
    public void showSnackbar(String text) {
        Snackbar.make(findViewById(R.id.myCoordinatorLayout), text,
                Snackbar.LENGTH_LONG).show();
    }

    /**
     * Switches to zone while keeping the same instant: a new calendar in zone takes the old
     * milliseconds, so 12:00 UTC becomes 14:00 in a UTC+2 zone. The four formatters are rezoned
     * with it, the lookup spinner is hidden and the screen refreshed. Needs calendar to be
     * non-null.
     */
    public void setTimezone(TimeZone zone) {
        GregorianCalendar date = new GregorianCalendar(zone);
        date.setTimeInMillis(calendar.getTimeInMillis());
        this.timeZone = zone;
        calendar = date;
        dateFormat.setTimeZone(this.timeZone);
        dayFormat.setTimeZone(this.timeZone);
        dateTimeFormat.setTimeZone(this.timeZone);
        timeFormat.setTimeZone(this.timeZone);
        ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarTimezone);
        bar.setVisibility(View.GONE);

        updateUi();
    }

    /**
     * Dialog callback for typed coordinates. Nothing changes when the dialog was dismissed, when
     * longitude is beyond ±180 or when latitude is beyond ±88; the last two show a message. An
     * accepted value clears the name and resets altitude to 500.
     */
    @Override
    public void onCoordinatesEntered(boolean valueSet, double latitude, double longitude) {
        if (!valueSet) {
            return;
        }
        if (Math.abs(longitude) > 180.0) {
            showSnackbar(getString(R.string.CoordsDialogLongOutOfRange));
            return;
        }
        if (Math.abs(latitude) > 88.0) {
            showSnackbar(getString(R.string.CoordsDialogLatOutOfRange));
            return;
        }
        position = new LatLng(latitude, longitude);
        altitude = 500;
        locationName = "";
        updateUi();
    }

    @Override
    public void onConnectionSuspended(int i) {
        System.err.println("connection suspended");
    }

    /**
     * Shown while a time zone lookup runs; setTimezone hides the bar again once a zone is applied.
     */
    public void showTimezoneProgress() {
        ProgressBar bar = (ProgressBar) findViewById(R.id.progressBarTimezone);
        bar.setVisibility(View.VISIBLE);
        timezoneText.setText(R.string.TimezoneQueryingServer);
    }

    /**
     * Lets TimezoneFetcher use this activity as its context.
     */
    @Override
    public Context requireContext() {
        return this;
    }

    /**
     * Lookup messages are shown as long snackbars.
     */
    @Override
    public void showMessage(String message) {
        showSnackbar(message);
    }

    /**
     * A zone chosen by lookup goes through setTimezone, so the calendar keeps its instant.
     */
    @Override
    public void onTimezoneSelected(TimeZone zone) {
        setTimezone(zone);
    }

    /**
     * Starts updates and reads the last known location when the client connects; if none is
     * cached, updates are requested again with the same listener. A SecurityException when
     * permission is missing is only logged.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (location == null) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                        locationRequest, this);
            }
        } catch (SecurityException ex) {
            System.err.println("Location: Security exception");
        }
    }

    /**
     * Resets to the clock: a new calendar in timeZone holds the current instant, and
     * useCurrentTime makes recreation do the same.
     */
    public void getCurrentTime(View v) {
        useCurrentTime = true;
        calendar = new GregorianCalendar(timeZone);
        updateUi();
    }

    /**
     * Opens the coordinate dialog; its values arrive in onCoordinatesEntered.
     */
    public void getLocationCoords(View v) {
        FragmentManager manager = getSupportFragmentManager();
        CoordinatesDialog diaFrag = new CoordinatesDialog();
        diaFrag.show(manager, "enterCoords");
    }

    /**
     * Without fine location permission it requests it under code 1 and returns;
     * onRequestPermissionsResult calls this method again on grant. With permission it copies the
     * last known location into position and clears the name; with none available it tells the user
     * and starts updates so a later press can succeed. Exceptions from a missing permission or an
     * unconnected client are only logged.
     */
    public void getLocationGPS(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            return;
        }
        try {
            location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (location != null) {
                position = new LatLng(location.getLatitude(), location.getLongitude());
                altitude = (float) location.getAltitude();
                locationName = "";
                updateUi();
            } else {
                showSnackbar(getString(R.string.GPSNotTurnedOn));
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        } catch (SecurityException ex) {
            System.err.println("Location: Security exception");
        } catch (IllegalStateException ex) {
            System.err.println("Illegal State Exception");
        }
    }

    /**
     * Starts the map picker, passing the current coordinates when a position is set; the choice
     * returns under mapRequestCode.
     */
    public void getLocationMap(View v) {
        Intent intent = new Intent(this, ChooseFromMapActivity.class);
        if (position != null) {
            intent.putExtra("latitude", position.latitude);
            intent.putExtra("longitude", position.longitude);
        }
        startActivityForResult(intent, mapRequestCode);
    }

    /**
     * Stored-position list; its choice returns under storageRequestCode with the same extras as
     * the map picker.
     */
    public void getLocationStorage(View v) {
        Intent intent = new Intent(this, PositionListActivity.class);
        startActivityForResult(intent, storageRequestCode);
    }

    /**
     * Both location pickers return name, lat and long extras. A missing coordinate reads as 1080,
     * outside any valid range, and clears the position; a cancel keeps the old position and only
     * shows a message. Unknown request codes return before the closing refresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message = null;
        if (requestCode == mapRequestCode) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("name");
                // 1080 serves as the absent marker because no latitude or longitude can reach it.
                double lat = data.getDoubleExtra("lat", 1080);
                double lng = data.getDoubleExtra("long", 1080);
                if (lat == 1080 || lng == 1080) {
                    showSnackbar(getString(R.string.LocationNoLocationChosen));
                    position = null;
                    locationName = "";
                } else {
                    position = new LatLng(lat, lng);
                    locationName = name;
                    message = getString(R.string.MainTitleLocation) +
                            ": " + name;
                    showSnackbar(message);
                }
            } else {
                message = getString(R.string.LocationNoLocationChosen);
                showSnackbar(message);
            }
        } else if (requestCode == storageRequestCode) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("name");
                double lat = data.getDoubleExtra("lat", 1080);
                double lng = data.getDoubleExtra("long", 1080);
                if (lat == 1080 || lng == 1080) {
                    showSnackbar(getString(R.string.LocationNoLocationChosen));
                    position = null;
                    locationName = "";
                } else {
                    position = new LatLng(lat, lng);
                    locationName = name;
                    message = getString(R.string.MainTitleLocation) +
                            ": " + name;
                    showSnackbar(message);
                }
            } else {
                message = getString(R.string.LocationNoLocationChosen);
                showSnackbar(message);
            }
        } else if (requestCode == timezoneRequestCode) {
            String tzone;
            if (resultCode == RESULT_OK && (tzone = data.getStringExtra("timezone-name")) != null) {
                // TimeZone.getTimeZone maps unknown IDs to GMT, so the ID is checked against the
                // available list first; an unknown ID changes nothing and shows no message.
                if (Arrays.asList(TimeZone.getAvailableIDs()).contains(tzone)) {
                    TimeZone zone = TimeZone.getTimeZone(tzone);
                    setTimezone(zone);
                    message = getString(R.string.MainTitleTimezone) +
                            ": " + zone.getDisplayName();
                    showSnackbar(message);
                }
            } else {
                message = getString(R.string.TimezoneNotimezonechosen);
                showSnackbar(message);
            }

        } else {
            return;
        }
        // Runs after every handled result, including cancels and cleared positions, so the screen
        // matches the new state.
        updateUi();
    }


    /**
     * Initialisation of the application
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are looked up before any updateUi call, timeZone is defaulted
        // before the bundle or file may replace it, and setTimezone runs before the final refresh
        // so calendar and formatters share one zone.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_frame);

        // Get views
        locationText = (TextView) findViewById(R.id.textLocation);
        timeText = (TextView) findViewById(R.id.textTime);
        timezoneText = (TextView) findViewById(R.id.textTimezone);
        graphInfoText = (TextView) findViewById(R.id.graphInfo);
        moonGraphInfoText = (TextView) findViewById(R.id.moongraphInfo);
        sunInfoText=(TextView) findViewById(R.id.sunInfo);
        sunCard=(CardView) findViewById(R.id.output_card_sun);
        moonCard=(CardView) findViewById(R.id.output_card_moon);
        notSetText = (TextView) findViewById(R.id.notsetInfo);
        saveLocationButton=(Button) findViewById(R.id.button11);
        timezoneButton=(Button) findViewById(R.id.button17);
        dayNightImage = (ImageView) findViewById(R.id.daynightimage);
        // The day/night renderer is optional: after an OutOfMemoryError it retries once after a GC
        // hint, and if that fails too dayNightRenderer stays null and no map image is drawn.
        try {
            dayNightRenderer = new DayNightMap(getApplicationContext());
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            System.gc();
            try {
                dayNightRenderer = new DayNightMap(getApplicationContext());
            } catch (OutOfMemoryError ex2) {
                ex2.printStackTrace();
                showSnackbar("Out of Memory: Can't show Day/Night Map");
            }
        }

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);

        timeZone = TimeZone.getDefault();

        // Start determining one's position
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API);

        // Register the connection callbacks
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);

        apiClient = builder.build();
        if (apiClient != null) apiClient.connect();

        // Set up the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // Restore state
        String useTimezone = null;
        // Recreation restores from the bundle written by onSaveInstanceState; a fresh start reads
        // the file written by saveCurrentPosition instead. A missing coordinate reads as 1080 and
        // leaves position null.
        if (savedInstanceState != null) {
            useCurrentTime = (savedInstanceState.getBoolean("useCurrentTime", true));
            locationName = savedInstanceState.getString("savedName");
            double longitude = savedInstanceState.getDouble("longitude", 1080);
            double latitude = savedInstanceState.getDouble("latitude", 1080);
            if (longitude < 1080 && latitude < 1080) {
                position = new LatLng(latitude, longitude);
            }
            useTimezone = savedInstanceState.getString("useTimezone");
        } else {
            loadSavedPosition();
        }
        // In fixed-time mode calendar stays null unless the bundle holds a positive chosenDate, so
        // the date prompt appears again.
        if (useCurrentTime) {
            calendar = new GregorianCalendar(timeZone);
        } else {
            if (savedInstanceState != null) {
                long timeMillis = savedInstanceState.getLong("chosenDate", -1);
                if (timeMillis > 0) {
                    calendar = new GregorianCalendar(timeZone);
                    calendar.setTimeInMillis(timeMillis);
                }
            }
        }
        // A saved zone ID takes precedence over the default or the file's zone.
        if (useTimezone != null) {
            TimeZone zone = TimeZone.getTimeZone(useTimezone);
            setTimezone(zone);
        } else if (timeZone != null) {
            setTimezone(timeZone);
        }
        updateUi();

        // The plots are looked up after the first refresh; the graph tasks started there touch
        // them only in onPostExecute, which runs on the main thread after onCreate returns.
        sunPlot = (XYPlot) findViewById(R.id.sunGraph);
        moonPlot = (XYPlot) findViewById(R.id.moonGraph);
        LaunchHandler.onLaunch(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.appbar, menu);
        return true;
    }

    /**
     * Releases the renderer; it is null when construction failed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dayNightRenderer != null) dayNightRenderer.release();
    }

    /**
     * Dispatches menu items; items handled here return true, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens an external page in whichever app handles the link.
        if (id == R.id.facebook) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/n/?exampleapp"));
            startActivity(intent);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.rate) {
            // Tries the store app's market scheme first and falls back to the web page when no
            // activity can handle it.
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.upgrade) {
            upgradeApp(null);
        } else if (id == R.id.action_problem) {
            // The problem dialog offers the help screen or an email chooser with a prefilled
            // subject.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.ActionProblemMessage);
            builder.setPositiveButton(R.string.ActionProblemShowHelp, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.ActionProblemWriteEmail, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "contact@mail.example", null));
                    email.putExtra(Intent.EXTRA_SUBJECT, "Sun Locator");
                    startActivity(Intent.createChooser(email, "Send email..."));
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.action_calibrate) {
            Intent intent = new Intent(this, CompassCalibrationActivity.class);
            startActivity(intent);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Codes 1 and 2 match the requests in getLocationGPS and showCamera; on grant the original
     * action runs again, and on denial or cancel nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocationGPS(null);
                }
                break;
            }
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingCameraView supplies the tag that showCamera puts into the intent.
                    showCamera(pendingCameraView);
                }
                break;
        }
    }

    /**
     * Rebuilds the screen each time the activity returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUi();
    }

    /**
     * Keys match those read in onCreate; coordinates are written only when position is set, so
     * their absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("useCurrentTime", useCurrentTime);
        if (calendar != null) savedInstanceState.putLong("chosenDate", calendar.getTimeInMillis());
        if (position != null) {
            savedInstanceState.putDouble("longitude", position.longitude);
            savedInstanceState.putDouble("latitude", position.latitude);
        }
        savedInstanceState.putString("savedName", locationName);
        // Needs timeZone to be non-null, which onCreate ensures by defaulting it.
        savedInstanceState.putString("useTimezone", timeZone.getID());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Connects on each start, pairing with the disconnect in onStop.
     */
    @Override
    protected void onStart() {
        apiClient.connect();

        super.onStart();
    }

    /**
     * Updates are removed and the client disconnected only when it is connected, so a stop after a
     * failed connection skips both.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
                    this);
            apiClient.disconnect();
        }
    }

    // Save the location to storage (fragment)

    public static class SaveLocationFragment extends DialogFragment {
        /**
         * Reads position and name from the hosting MainActivity, so it must be shown from that
         * activity; with no position it returns null.
         */
        @Override

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (((MainActivity) getActivity()).position == null) return null;
            final EditText nameInput = new EditText(getActivity());
            if (!((MainActivity) getActivity()).locationName.isEmpty()) {
                nameInput.setText(((MainActivity) getActivity()).locationName);
            }
            nameInput.setHint(R.string.LocationSavingNewPosition);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.LocationSavingSaveLocatoin)
                    .setMessage("Lat: " + String.format("%.4f",
                            ((MainActivity) getActivity()).position.latitude) +
                            "\nLong: " + String.format("%.4f",
                            ((MainActivity) getActivity()).position.longitude))
                    .setView(nameInput)
                    .setPositiveButton(getString(R.string.TagYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The name is trimmed, defaulted when empty, and stripped of ';' and
                            // line breaks so the appended record stays one line of three fields,
                            // such as Hill;12.3457;-45.6.
                            String name = nameInput.getText().toString().trim();
                            if (name.isEmpty()) name = getString(R.string.LocationSavingNewPosition);
                            name = name.replace(";", "");
                            name = name.replace("\n", " ");
                            NumberFormat format = DecimalFormat.getInstance(Locale.US);
                            format.setMaximumFractionDigits(4);
                            String s = name +
                                    ";" + format.format(((MainActivity) getActivity()).position.latitude) +
                                    ";" + format.format(((MainActivity) getActivity()).position.longitude) +
                                    "\n";
                            try {
                                // MODE_APPEND adds to the stored list instead of replacing it;
                                // these records carry no zone field, unlike the current-position
                                // file.
                                FileOutputStream fos = ((MainActivity) getActivity()).
                                        openFileOutput("SunLocatorPositionList",
                                                Context.MODE_APPEND);
                                fos.write(s.getBytes());
                                fos.close();
                                ((MainActivity) getActivity()).showSnackbar(
                                        getString(R.string.LocationSavingLocationSaved));
                                ((MainActivity) getActivity()).locationName = name;
                                ((MainActivity) getActivity()).updateUi();
                            } catch (IOException ex) {
                                ((MainActivity) getActivity()).showSnackbar(
                                        getString(R.string.LocationSavingErrorSaving));
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.TagCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            return builder.create();
        }
    }

    // Save the position to storage
    public void saveLocation(View v) {
        SaveLocationFragment dialog = new SaveLocationFragment();
        dialog.show(getFragmentManager(), "locationSave");
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {


        /**
         * The picker starts at today in the default zone, not at the shown date.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

            return dialog;
        }

        /**
         * Sets the chosen day while keeping calendar's hour and minute, creating a calendar in
         * timeZone first when none exists, then refreshes.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (((MainActivity) getActivity()).calendar == null) {
                ((MainActivity) getActivity()).
                        calendar = new GregorianCalendar(((MainActivity) getActivity()).timeZone);
            }
            ((MainActivity) getActivity()).calendar.set(year, month, day,
                    ((MainActivity) getActivity()).calendar.get(Calendar.HOUR_OF_DAY),
                    ((MainActivity) getActivity()).calendar.get(Calendar.MINUTE));
            ((MainActivity) getActivity()).calendar.setTimeZone(((MainActivity) getActivity()).timeZone);
            ((MainActivity) getActivity()).updateUi();
        }
    }

    /**
     * Clears useCurrentTime so recreation restores the chosen instant instead of now.
     */
    public void setDate(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
        useCurrentTime = false;
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Mirrors onDateSet: keeps calendar's date and replaces hour and minute.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (((MainActivity) getActivity()).calendar == null) {
                ((MainActivity) getActivity()).
                        calendar = new GregorianCalendar(((MainActivity) getActivity()).timeZone);
            }
            ((MainActivity) getActivity()).calendar.set(
                    ((MainActivity) getActivity()).calendar.get(Calendar.YEAR),
                    ((MainActivity) getActivity()).calendar.get(Calendar.MONTH),
                    ((MainActivity) getActivity()).calendar.get(Calendar.DAY_OF_MONTH),
                    hourOfDay, minute);
            ((MainActivity) getActivity()).calendar.setTimeZone(((MainActivity) getActivity()).timeZone);
            ((MainActivity) getActivity()).updateUi();
        }
    }

    /**
     * Clears useCurrentTime as setDate does, so a recreated screen keeps the chosen time.
     */
    public void setTime(View v) {
        useCurrentTime = false;
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");

    }

    /**
     * Resets the zone to the device default, keeping the shown instant.
     */
    public void setTimezoneDefault(View v) {
        TimeZone tz = TimeZone.getDefault();
        setTimezone(tz);
        showSnackbar(getString(R.string.MainTitleTimezone) +
                ": " + timeZone.getDisplayName());
    }

    /**
     * Zone list screen; its zone ID returns under timezoneRequestCode.
     */
    public void setTimezoneList(View v) {
        Intent intent = new Intent(this, TimezoneListActivity.class);
        startActivityForResult(intent, timezoneRequestCode);
    }

    // Look up the time zone of the chosen location
    public void setTimezoneLocation(View v) {
        // Needs both values, since the lookup takes coordinates and the instant; this activity is
        // passed as the TimezoneFetcher host, together with a key read from ServerSettings.
        if (position == null || calendar == null) return;
        TimezoneFetcher.obtain(position.latitude, position.longitude, calendar.getTimeInMillis(), this,
                ServerSettings.get(this, "com.google.android.timezone.API_KEY", "")).fetchTimezone();
    }

    // Set up the camera application
    public void showCamera(View v) {
        int messageId;
        if (position == null) {
            messageId = R.string.LocationNoLocationChosen;
        } else if (calendar == null) {
            messageId = R.string.DateNotSet;
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingCameraView=v;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        2);
                return;
            }
            messageId = R.string.CameraViewCantOpen;
            try {
                Intent intent = new Intent(this, CameraActivity.class);
                intent.putExtra("date", calendar);
                intent.putExtra("latitude", position.latitude);
                intent.putExtra("longitude", position.longitude);
                intent.putExtra("altitude", altitude);
                // The tapped view's tag names the sky object for the next screen; a view without a
                // tag throws here and ends in the error message.
                intent.putExtra("skyObject", v.getTag().toString());
                startActivity(intent);
                return;
            } catch (Exception ex) {
                // Continue
            }
        }
        showSnackbar(getString(messageId));
    }

    // Set up the map application
    public void showMap(View v) {
        // Check that date, time and location are set
        String message;
        // Same checks as showCamera without the permission step; a missing maps package only shows
        // a warning and the launch is still attempted.
        if (position == null) {
            message = getString(R.string.LocationNoLocationChosen);
        } else if (calendar == null) {
            message = getString(R.string.DateNotSet);
        } else {
            if (!isMapsInstalled()) {
                showSnackbar(getString(R.string.MapViewCantOpen));
            }
            try {
                Intent intent = new Intent(this, MapsActivity.class);
                intent.putExtra("date", calendar);
                intent.putExtra("latitude", position.latitude);
                intent.putExtra("longitude", position.longitude);
                intent.putExtra("altitude", altitude);
                intent.putExtra("skyObject", v.getTag().toString());
                startActivity(intent);
                return;
            } catch (Exception ex) {
                // Continue
            }
            message = getString(R.string.MapViewCantOpen);
        }
        showSnackbar(message);
    }

    // Set up the topo application
    public void showTopo(View v) {
        // Check that date, time and location are set
        int messageId;
        // Same pattern as showCamera without a permission check.
        if (position == null) {
            messageId = R.string.LocationNoLocationChosen;
        } else if (calendar == null) {
            messageId = R.string.DateNotSet;
        } else {
            messageId = R.string.TopoViewCantOpen;
            try {
                Intent intent = new Intent(this, TopoActivity.class);
                intent.putExtra("date", calendar);
                intent.putExtra("latitude", position.latitude);
                intent.putExtra("longitude", position.longitude);
                intent.putExtra("altitude", altitude);
                intent.putExtra("skyObject", v.getTag().toString());
                startActivity(intent);
                return;
            } catch (Exception ex) {
                // Continue
            }
        }
        showSnackbar(getString(messageId));
    }


    // Set up the Day/Night activity
    public void showDayNightActivity(View v) {
        // Expects position to be set. An OutOfMemoryError while starting is retried once after a
        // GC hint; other exceptions are only logged.
        Intent intent = new Intent(this, DayNightActivity.class);
        intent.putExtra("date", calendar);
        intent.putExtra("latitude", position.latitude);
        intent.putExtra("longitude", position.longitude);
        intent.putExtra("altitude", altitude);
        intent.putExtra("skyObject", "Sun");
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (java.lang.OutOfMemoryError ex) {
            ex.printStackTrace();
            System.gc();
            try {
                startActivity(intent);
            } catch (java.lang.OutOfMemoryError ex2) {
                ex2.printStackTrace();
                showSnackbar("Out of Memory; can't open Day/Night view");
            }
        }
    }


    //
    // Draw graphs
    //

    private class GraphTask
            extends AsyncTask<GraphType, Integer, Integer> {

        /**
         * Set from the execute argument in the background and read in onPostExecute to choose the
         * plot layout.
         */
        GraphType graphType;
        // Taken on the main thread when the task is made, as a new result may replace or clear the
        // activity's position while the loop runs.
        LatLng position = MainActivity.this.position;
        /**
         * Holds the elevation series in DAY_ELEVATION mode and the sunrise series in YEAR_SUNSET
         * mode.
         */
        SimpleXYSeries sunriseSeries;
        SimpleXYSeries sunsetSeries;
        /**
         * Domain bounds in epoch milliseconds, matching the series X values.
         */
        Number startX;
        Number endX;

        @Override
        protected Integer doInBackground(GraphType... params) {
            graphType = params[0];
            if (graphType == GraphType.DAY_ELEVATION) {
                // 288 samples, one every 5 minutes from local midnight, since 1440 / 5 = 288. The
                // bound maxMin - 1 still visits i = 0, 5, ..., 1435, filling slots 0 to 287.
                Number[] timesGraph = new Number[288];
                Number[] graphElevations = new Number[288];
                int maxMin = 60 * 24;
                // The clone lets the sweep move through the day without altering the activity's
                // calendar.
                GregorianCalendar cCalendar = (GregorianCalendar) calendar.clone();
                cCalendar.set(Calendar.HOUR_OF_DAY, 0);
                cCalendar.set(Calendar.MINUTE, 0);
                startX = cCalendar.getTime().getTime();
                for (int i = 0; i < maxMin - 1; i += 5) {
                    AzAlt sunPosition = SolarCalculator.calculate(cCalendar,
                            position.latitude, position.longitude,
                            JulianDate.fromCalendar(cCalendar));
                    // Same 90-minus conversion as updateUi, giving values between -90 and 90 to
                    // fit the fixed range set later.
                    float elevation = (float) (90.0 - sunPosition.getAltitude());
                    timesGraph[i / 5] = cCalendar.getTime().getTime();
                    graphElevations[i / 5] = elevation;
                    cCalendar.add(Calendar.MINUTE, 5);
                }
                // After 288 steps cCalendar sits at the next midnight, which becomes the right
                // edge.
                endX = cCalendar.getTime().getTime();
                sunriseSeries = new SimpleXYSeries(Arrays.asList(timesGraph),
                        Arrays.asList(graphElevations),
                        getString(R.string.TagElevation));
            } else if (graphType == GraphType.YEAR_SUNSET) {
                int maxDays = 365;
                GregorianCalendar cCalendar = (GregorianCalendar) calendar.clone();
                // A lenient GregorianCalendar rolls day-of-year 0 back to 31 December of the
                // preceding year, where the 365-day sweep starts.
                cCalendar.set(Calendar.DAY_OF_YEAR, 0);

                Number[] timesGraph = new Number[maxDays];
                Number[] sunriseGraph = new Number[maxDays];
                Number[] sunsetGraph = new Number[maxDays];
                startX = cCalendar.getTime().getTime();
                for (int i = 0; i < maxDays; ++i) {
                    GregorianCalendar[] whenWithDay =
                            SunTimes.getRiseSetTimes(cCalendar, position.latitude,
                                    position.longitude, JulianDate.fromCalendar(cCalendar));
                    float sunriseTime;
                    // Missing events use the markers -1 for sunrise and 25 for sunset, which lie
                    // outside the fixed 0 to 24 hour range.
                    if (whenWithDay[0] == null) {
                        sunriseTime = -1;
                    } else {
                        // Clock time as fractional hours: 06:30 becomes 6.5 and 18:45 becomes
                        // 18.75.
                        sunriseTime = (float) whenWithDay[0].get(Calendar.HOUR_OF_DAY)
                                + whenWithDay[0].get(Calendar.MINUTE) / 60.0f;
                    }
                    float sunsetTime;
                    if (whenWithDay[2] == null) {
                        sunsetTime = 25.0f;
                    } else {
                        sunsetTime = (float) whenWithDay[2].get(Calendar.HOUR_OF_DAY)
                                + whenWithDay[2].get(Calendar.MINUTE) / 60.0f;
                    }
                    timesGraph[i] = cCalendar.getTime().getTime();
                    sunriseGraph[i] = sunriseTime;
                    sunsetGraph[i] = sunsetTime;
                    cCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                endX = cCalendar.getTime().getTime();

                sunriseSeries = new SimpleXYSeries(Arrays.asList(timesGraph),
                        Arrays.asList(sunriseGraph),
                        getString(R.string.GraphSunriseTitle));

                sunsetSeries = new SimpleXYSeries(Arrays.asList(timesGraph),
                        Arrays.asList(sunsetGraph),
                        getString(R.string.GraphSunsetTitle));
            }
            // The return value is unused; the series fields carry the output to onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Integer res) {
            graphInfoText.setText("");
            // Runs on the main thread; old series, markers and title are cleared before the new
            // layout is applied.
            sunPlot.setDomainBoundaries(startX, endX, BoundaryMode.FIXED);
            sunPlot.getLegend().setDrawIconBackgroundEnabled(false);
            // Remove markers
            sunPlot.removeMarkers();
            sunPlot.getTitle().setVisible(false);
            sunPlot.getTitle().pack();
            if (graphType == GraphType.DAY_ELEVATION) {
                LineAndPointFormatter formatter1 = new LineAndPointFormatter(Color.rgb(233, 131, 36), null, null, null);
                sunPlot.clear();
                sunPlot.addSeries(sunriseSeries, formatter1);
                // Range origin at 0 with a black origin line marks the horizon on the elevation
                // graph.
                sunPlot.setUserRangeOrigin(0);
                sunPlot.setRangeBoundaries(-90, 90, BoundaryMode.FIXED);
                sunPlot.getDomainTitle().setText(getString(R.string.TagTimeOfDay));
                sunPlot.getRangeTitle().setText(getString(R.string.TagElevation));
                sunPlot.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);
                // Bottom labels format the epoch-millisecond X value as HH:mm in timeZone.
                sunPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        Number num = (Number) object;
                        return timeFormat.format(num, buffer, field);
                    }

                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });
                // Left labels print whole degrees, so 45.0 shows as 45°.
                sunPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("##°"));
                // On ACTION_DOWN inside the plot, it searches each point of each series for the
                // smallest X distance to the touch; among equal X distances it prefers a smaller Y
                // distance, but only from a point at or above the touched Y. The chosen point gets
                // cross markers and a time/elevation readout, and a tap outside clears them.
                // Returning true consumes all touch events.
                sunPlot.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // handle the touch events here
                        int eventAction = event.getAction();
                        if (eventAction == MotionEvent.ACTION_DOWN) {
                            PointF touch = new PointF(event.getX(), event.getY());
                            boolean foundNear = false;
                            Pair<Integer, XYSeries> seriesInfo = null;
                            // Check if within graph
                            if (sunPlot.containsPoint(touch.x, touch.y)) {
                                Number xval = sunPlot.getXVal(touch);
                                Number yval = sunPlot.getYVal(touch);
                                double bestX = 0;
                                double bestY = 0;
                                // Go through series
                                for (SeriesBundle bundle : sunPlot.getRegistry().getSeriesAndFormatterList()) {
                                    XYSeries series = (XYSeries) bundle.getSeries();
                                    // Go through points in series
                                    for (int i = 0; i < series.size(); ++i) {
                                        Number x0 = series.getX(i);
                                        Number y0 = series.getY(i);
                                        // Null points are skipped so they can never be chosen.
                                        if (x0 == null || y0 == null) continue;

                                        double testBX = Region.measure(xval, x0).doubleValue();
                                        double testBY = Region.measure(yval, y0).doubleValue();
                                        // The first non-null point seeds the best match that later
                                        // points must beat.
                                        if (!foundNear) {
                                            bestX = testBX;
                                            bestY = testBY;
                                            foundNear = true;
                                            seriesInfo = new Pair<Integer, XYSeries>(i, series);
                                        } else {
                                            // Store
                                            if (testBX < bestX) {
                                                bestX = testBX;
                                                bestY = testBY;
                                                seriesInfo = new Pair<Integer, XYSeries>(i, series);
                                            } else {
                                                // Is same X, check Y
                                                if (testBX == bestX) {
                                                    if (testBY < bestY) {
                                                        if (y0.doubleValue() >= yval.doubleValue()) {
                                                            bestX = testBX;
                                                            bestY = testBY;
                                                            seriesInfo = new Pair<Integer, XYSeries>(i, series);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (seriesInfo == null) {
                                graphInfoText.setText("");
                                sunPlot.removeMarkers();
                            } else {
                                // Remove previous markers
                                sunPlot.removeMarkers();
                                sunPlot.addMarker(new YValueMarker(seriesInfo.second.getY(seriesInfo.first), ""));
                                sunPlot.addMarker(new XValueMarker(seriesInfo.second.getX(seriesInfo.first), ""));
                                // The elevation pattern keeps one decimal, so 37.46 prints 37.5°.
                                graphInfoText.setText(getString(R.string.GraphInfo1_Time) +
                                        ": " + timeFormat.format(seriesInfo.second.getX(seriesInfo.first)) +
                                        " " + getString(R.string.TagElevation) +
                                        ": " + new DecimalFormat("##.#°").format(seriesInfo.second.getY(seriesInfo.first)));
                            }
                            sunPlot.redraw();
                        }
                        return true;

                    }
                });
            } else if (graphType == GraphType.YEAR_SUNSET) {
                // Sunrise in orange and sunset in blue, on a fixed 0 to 24 hour range.
                LineAndPointFormatter formatter1 = new LineAndPointFormatter(Color.rgb(233, 131, 36), null, null, null);
                LineAndPointFormatter formatter2 = new LineAndPointFormatter(Color.rgb(0, 191, 255), null, null, null);
                sunPlot.clear();
                sunPlot.addSeries(sunsetSeries, formatter2);
                sunPlot.addSeries(sunriseSeries, formatter1);
                sunPlot.setUserRangeOrigin(0);
                sunPlot.setRangeBoundaries(0, 24, BoundaryMode.FIXED);
                sunPlot.getDomainTitle().setText(getString(R.string.TagDayOfYear));
                sunPlot.getRangeTitle().setText(getString(R.string.TagTimeOfDay));
                sunPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        Number num = (Number) object;
                        return dayFormat.format(num, buffer, field);
                    }

                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });
                // Left labels turn fractional hours back into H:MM: 6.5 prints 6:30 and 18.75
                // prints 18:45.
                sunPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        double time = ((Number) object).doubleValue();
                        String text = (int) time + ":"
                                + new DecimalFormat("00").format((int) (60 * (time - (int) time)));
                        return new StringBuffer(text);
                    }

                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });
                // Replaces any tap handler left from a previous day graph, so taps on the year
                // graph do nothing.
                sunPlot.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Do nothing for the time being
                        return true;
                    }
                });
            } else {
                // Other types leave the plot untouched.
                return;
            }
            sunPlot.redraw();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPreExecute() {
            // The calculating message stays until onPostExecute clears it.
            graphInfoText.setText(R.string.GraphCalculating);
        }

    }

    /**
     * Clears the readout and redraws the day graph only when both position and calendar are set;
     * otherwise it just clears.
     */
    public void showGraphDay(View v) {
        graphInfoText.setText("");
        if (position == null) return;
        if (calendar == null) return;
        new GraphTask().execute(GraphType.DAY_ELEVATION);
    }

    /**
     * Same as showGraphDay but for the yearly sunrise/sunset graph.
     */
    public void showGraphYear(View v) {
        graphInfoText.setText("");
        if (position == null) return;
        if (calendar == null) return;
        new GraphTask().execute(GraphType.YEAR_SUNSET);
    }

    // Renders the day/night map in the background

    private class DayNightImageTask
            extends AsyncTask<GregorianCalendar, Integer, Integer> {

        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs on the main
         * thread after doInBackground completes.
         */
        Bitmap bmp = null;

        @Override
        protected Integer doInBackground(GregorianCalendar... input) {
            GregorianCalendar cCalendar = input[0];
            try {
                // The render is retried once after an OutOfMemoryError; other exceptions leave bmp
                // null.
                if (dayNightRenderer != null) bmp = dayNightRenderer.render(cCalendar);
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (java.lang.OutOfMemoryError ex) {
                System.gc();
                try {
                    if (dayNightRenderer != null) bmp = dayNightRenderer.render(cCalendar);
                } catch (OutOfMemoryError ex2) {
                    ex2.printStackTrace();
                    // The failure message is posted to the UI thread because the worker must not
                    // touch views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSnackbar("Out of Memory: Can't show Day/Night Map");
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer res) {
            // A failed render keeps whatever image was shown before.
            if (bmp != null) dayNightImage.setImageBitmap(bmp);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * Plots the unsigned moon phase as a percentage once per day over a year; its tap readout uses
     * the same nearest-point rule as GraphTask.
     */
    private class MoonGraphTask
            extends AsyncTask<GraphType, Integer, Integer> {

        // Taken on the main thread, as in GraphTask.
        LatLng position = MainActivity.this.position;
        SimpleXYSeries series;
        Number startX;
        Number endX;

        @Override
        protected Integer doInBackground(GraphType... params) {
            // 365 daily samples from day-of-year 0, the same start as the year sun graph.
            int maxDays = 365;
            GregorianCalendar cCalendar = (GregorianCalendar) calendar.clone();
            cCalendar.set(Calendar.DAY_OF_YEAR, 0);

            Number[] timesGraph = new Number[maxDays];
            Number[] phaseGraph = new Number[maxDays];
            startX = cCalendar.getTime().getTime();

            for (int i = 0; i < maxDays; ++i) {
                MoonCalculator.MoonCoordinates moonPosNow =
                        MoonCalculator.getMoonCoordinates(cCalendar, position.latitude, position.longitude,
                                100.0);
                timesGraph[i] = cCalendar.getTime().getTime();
                // The phase sign is dropped, so waxing and waning both plot 0 to 100: -0.42
                // becomes 42.
                phaseGraph[i] = 100 * Math.abs(moonPosNow.phase);
                cCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            endX = cCalendar.getTime().getTime();

            series = new SimpleXYSeries(Arrays.asList(timesGraph),
                    Arrays.asList(phaseGraph),
                    getString(R.string.TagMoonPhase));
            return null;
        }

        @Override
        protected void onPostExecute(Integer res) {
            moonGraphInfoText.setText("");
            moonPlot.setDomainBoundaries(startX, endX, BoundaryMode.FIXED);
            moonPlot.getLegend().setDrawIconBackgroundEnabled(false);
            // Remove markers
            moonPlot.removeMarkers();
            moonPlot.getTitle().setVisible(false);
            moonPlot.getTitle().pack();
            // The fixed 0 to 100 range matches the percentage values.
            LineAndPointFormatter formatter1 = new LineAndPointFormatter(Color.rgb(0, 191, 255), null, null, null);
            moonPlot.clear();
            moonPlot.addSeries(series, formatter1);
            moonPlot.setUserRangeOrigin(0);
            moonPlot.setRangeBoundaries(0, 100, BoundaryMode.FIXED);
            moonPlot.getDomainTitle().setText(getString(R.string.TagDayOfYear));
            moonPlot.getRangeTitle().setText(getString(R.string.TagMoonPhase));
            moonPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                @Override
                public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                    Number num = (Number) object;
                    return dayFormat.format(num, buffer, field);
                }

                @Override
                public Object parseObject(String string, ParsePosition position) {
                    return null;
                }
            });
            moonPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new Format() {
                @Override
                public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                    // Left labels truncate to an integer and add a percent sign, so 42.7 prints
                    // 42%.
                    int perc = ((Number) object).intValue();
                    String text = perc + "%";
                    return new StringBuffer(text);
                }

                @Override
                public Object parseObject(String string, ParsePosition position) {
                    return null;
                }
            });
            // Same search rule as the day graph; the readout shows the day and phase of the chosen
            // point.
            moonPlot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // handle the touch events here
                    int eventAction = event.getAction();
                    if (eventAction == MotionEvent.ACTION_DOWN) {
                        PointF touch = new PointF(event.getX(), event.getY());
                        boolean foundNear = false;
                        Pair<Integer, XYSeries> seriesInfo = null;
                        // Check if within graph
                        if (moonPlot.containsPoint(touch.x, touch.y)) {
                            Number xval = moonPlot.getXVal(touch);
                            Number yval = moonPlot.getYVal(touch);
                            double bestX = 0;
                            double bestY = 0;
                            // Go through series
                            for (SeriesBundle bundle : moonPlot.getRegistry().getSeriesAndFormatterList()) {
                                XYSeries series = (XYSeries) bundle.getSeries();
                                // Go through points in series
                                for (int i = 0; i < series.size(); ++i) {
                                    Number x0 = series.getX(i);
                                    Number y0 = series.getY(i);
                                    if (x0 == null || y0 == null) continue;

                                    double testBX = Region.measure(xval, x0).doubleValue();
                                    double testBY = Region.measure(yval, y0).doubleValue();
                                    if (!foundNear) {
                                        bestX = testBX;
                                        bestY = testBY;
                                        foundNear = true;
                                        seriesInfo = new Pair<Integer, XYSeries>(i, series);
                                    } else {
                                        // Store
                                        if (testBX < bestX) {
                                            bestX = testBX;
                                            bestY = testBY;
                                            seriesInfo = new Pair<Integer, XYSeries>(i, series);
                                        } else {
                                            // Is same X, check Y
                                            if (testBX == bestX) {
                                                if (testBY < bestY) {
                                                    if (y0.doubleValue() >= yval.doubleValue()) {
                                                        bestX = testBX;
                                                        bestY = testBY;
                                                        seriesInfo = new Pair<Integer, XYSeries>(i, series);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (seriesInfo == null) {
                            moonGraphInfoText.setText("");
                            moonPlot.removeMarkers();
                        } else {
                            // Remove previous markers
                            moonPlot.removeMarkers();
                            moonPlot.addMarker(new YValueMarker(seriesInfo.second.getY(seriesInfo.first), ""));
                            moonPlot.addMarker(new XValueMarker(seriesInfo.second.getX(seriesInfo.first), ""));
                            // The quoted percent sign in the pattern is literal, so the value is
                            // not multiplied by 100: 42.3 prints 42%.
                            moonGraphInfoText.setText(dayFormat.format(seriesInfo.second.getX(seriesInfo.first)) +
                                    " " + getString(R.string.TagMoonPhase) +
                                    ": " + new DecimalFormat("##'%'").format(seriesInfo.second.getY(seriesInfo.first)));
                        }
                        moonPlot.redraw();
                    }
                    return true;

                }
            });
            moonPlot.redraw();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPreExecute() {
            // The calculating message stays until onPostExecute clears it.
            moonGraphInfoText.setText(R.string.GraphCalculating);
        }

    }

    /**
     * Called from the upgrade menu item with a null view.
     */
    public void upgradeApp(View v) {
    }

}
