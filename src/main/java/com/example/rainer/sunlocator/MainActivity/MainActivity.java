/*
 * Drives the main screen. It keeps a chosen position, a calendar instant and a time zone in
 * fields, and refreshViews turns them into sun times, twilight spans, solstice data and moon data
 * by calling the astro calculators. The position comes from typed coordinates, the fused location
 * API, a map chooser or a stored list, and the time comes from date and time picker dialogs or the
 * clock; these paths update the fields and then call refreshViews. Whenever a position is shown,
 * the position and zone are written to a private file, and a fresh start reads them back. Rotation
 * state goes through the saved-instance bundle. Graphs and the day/night map are computed in
 * AsyncTasks, and their results are applied on the UI thread.
 */
package com.example.rainer.sunlocator.MainActivity;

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
import com.example.rainer.sunlocator.CameraActivity.CameraActivity;
import com.example.rainer.sunlocator.CompassCalibrationActivity.CompassCalibrationActivity;
import com.example.rainer.sunlocator.DayNightActivity.DayNightActivity;
import com.example.rainer.sunlocator.HelpActivity.HelpActivity;
import com.example.rainer.sunlocator.MapActivity.MapsActivity;
import com.tallenor.sunlocator.app.MainActivity.LaunchHandler;
import com.tallenor.sunlocator.app.MainActivity2.ChooseFromMapActivity;
import com.tallenor.sunlocator.app.MainActivity2.CoordinatesDialog;
import com.tallenor.sunlocator.app.MoonIcon;
import com.tallenor.sunlocator.app.ServerSettings;
import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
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
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SunTimes;
import astro.SolarCalculator;
import astro.Seasons;
import daynight.DayNightMap;
import timezone.TimezoneFetcher;

/**
 * The activity implements the callbacks of the coordinates dialog, the timezone fetcher and the
 * location client itself, so each of these components reports straight into the fields below.
 */
public class MainActivity extends AppCompatActivity implements CoordinatesDialog.Listener, TimezoneFetcher.Host,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * The request, the API handle and the client are all created in onCreate. The client is
     * connected in onCreate and again in onStart, and onStop removes location updates and
     * disconnects it.
     */
    GoogleApiClient apiClient=null;
    FusedLocationProviderApi locationApi =null;
    LocationRequest locationRequest=null;

    /**
     * onLocationChanged writes this field, and so do the getLastLocation calls in onConnected and
     * getLocationGPS; only getLocationGPS turns it into a position.
     */
    Location lastLocation =null;

    /**
     * A null position means no location is chosen, and refreshViews picks one of its four layouts
     * from whether position and calendar are null. An empty locationName means the position is
     * unnamed, and the name is shown above the coordinates only when it is non-empty.
     */
    LatLng position =null;
    String locationName ="";
    /**
     * The altitude is passed as an extra to the map, camera and day/night activities. Typed
     * coordinates reset it to 500, and a GPS fix replaces it with the fix's altitude.
     */
    double altitude =500;
    /**
     * Holds the instant being displayed; the pickers and applyTimeZone keep its zone equal to
     * timeZone, so its fields read as wall-clock time in the chosen zone.
     */
    GregorianCalendar calendar =null;
    TimeZone timeZone;

    /**
     * These views are bound in onCreate right after setContentView; refreshViews writes to them
     * without null checks, so it may only run after that binding.
     */
    TextView textLocation=null, textTime=null, textTimezone=null, sunInfo=null, notSetInfo=null;
    TextView graphInfo=null, moonGraphInfo=null;
    Button saveLocationButton=null, timezoneButton=null;
    CardView sunCard =null, moonCard=null;

    XYPlot sunGraph, moonGraph;
    ImageView dayNightImage;
    DayNightMap dayNightMap;
    /**
     * When true, onCreate builds the calendar from the current clock; when false, it restores the
     * instant stored under chosenDate in the bundle. onSaveInstanceState keeps this flag across
     * recreation.
     */
    boolean useCurrentTime=true;

    /**
     * onActivityResult tells results apart by these codes, checking them in the order map,
     * storage, timezone, so the three values must stay distinct.
     */
    int mapRequestCode=1;
    int storageRequestCode=21;
    int timezoneRequestCode=22;

    /**
     * The patterns use the default locale for month names. applyTimeZone re-zones all four
     * formatters, so that formatted times show wall-clock time in the chosen zone rather than the
     * device zone.
     */
    SimpleDateFormat dateTimeFormat=new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    SimpleDateFormat dateFormat=new SimpleDateFormat("dd-MMM-yyyy");
    SimpleDateFormat shortDateFormat=new SimpleDateFormat("dd-MMM");
    SimpleDateFormat timeFormat=new SimpleDateFormat("HH:mm");

    /**
     * Asks the PackageManager for the application info of the maps package; NameNotFoundException
     * means it is not installed. showMap is the only caller.
     */
    private boolean isMapsInstalled() {
        try
        {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );

            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * The fragment reads the activity's position and name itself when it builds its dialog, so
     * nothing is passed to it here.
     */
    public void saveLocation(View view) {
        DialogFragment locationSaver=new SaveLocationFragment();
        locationSaver.show(getFragmentManager(), "locationSave");
    }

    /**
     * Date picker dialog. On confirm it writes year, month and day into the activity's calendar
     * and keeps that calendar's hour and minute.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The dialog opens on the date of the device clock in the default zone, not on the
            // date held by the activity's calendar.
            final Calendar calendar=Calendar.getInstance();
            int year=calendar.get(Calendar.YEAR);
            int month=calendar.get(Calendar.MONTH);
            int day=calendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
        /**
         * With no calendar yet, one is created in the activity's zone at the current time, so the
         * hour and minute then come from now. Setting the zone again after set keeps calendar and
         * timeZone aligned before refreshViews recalculates everything. For example, a calendar at
         * 14:30 given a new day shows that day at 14:30.
         */
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            if (((MainActivity)getActivity()).calendar==null) {
                ((MainActivity)getActivity()).calendar=new GregorianCalendar(((MainActivity)getActivity()).timeZone);
            }

            ((MainActivity)getActivity()).calendar.set(year,month,day,((MainActivity)getActivity()).calendar.get(Calendar.HOUR_OF_DAY),((MainActivity)getActivity()).calendar.get(Calendar.MINUTE));
            ((MainActivity)getActivity()).calendar.setTimeZone(((MainActivity)getActivity()).timeZone);
            ((MainActivity)getActivity()).refreshViews();
        }
    }

    /**
     * Time picker dialog. On confirm it writes hour and minute into the activity's calendar and
     * keeps that calendar's date.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
    {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The dialog starts at the current device time, and it uses a 24-hour face when the
            // system setting asks for one.
            final Calendar calendar = Calendar.getInstance();
            int hour=calendar.get(Calendar.HOUR_OF_DAY);
            int minute=calendar.get(Calendar.MINUTE);

            return new android.app.TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));

        }

        /**
         * Keeps year, month and day from the activity's calendar and replaces only the hour and
         * minute; picking 07:15 on a calendar showing some day at 14:30 gives 07:15 on that same
         * day.
         */
        public void onTimeSet(TimePicker view, int hour, int minute)
        {
            if (((MainActivity)getActivity()).calendar==null) {
                ((MainActivity)getActivity()).calendar = new GregorianCalendar(((MainActivity)getActivity()).timeZone);
            }

            ((MainActivity)getActivity()).calendar.set(((MainActivity)getActivity()).calendar.get(Calendar.YEAR),((MainActivity)getActivity()).calendar.get(Calendar.MONTH),((MainActivity)getActivity()).calendar.get(Calendar.DAY_OF_MONTH),hour,minute);
            ((MainActivity)getActivity()).calendar.setTimeZone(((MainActivity)getActivity()).timeZone);
            ((MainActivity)getActivity()).refreshViews();
        }
    }

    /**
     * Dialog that asks for a name and appends the current position as one line to the
     * saved-positions file, which the stored-list screen reads.
     */
    public static class SaveLocationFragment extends DialogFragment  {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // No dialog is built without a position; the rest of the method reads position without
            // further null checks.
            if (((MainActivity)getActivity()).position ==null) return null;
            // Use the Builder class for convenient dialog construction

            final EditText input=new EditText(getActivity());
            // An existing name is offered as the text to edit; otherwise the field is empty and
            // only the hint is shown.
            if (!((MainActivity)getActivity()).locationName.isEmpty()) {
                input.setText(((MainActivity)getActivity()).locationName);
            }
            input.setHint(R.string.LocationSavingNewPosition);

            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            // The message shows the coordinates with four decimals, so a latitude of 48.137154
            // appears as 48.1372.
            builder.setTitle(R.string.LocationSavingSaveLocatoin)
                    .setMessage("Lat: "+String.format("%.4f",((MainActivity)getActivity()).position.latitude)+"\nLong: "+String.format("%.4f",((MainActivity)getActivity()).position.longitude))
                    .setView(input)
                    .setPositiveButton(getString(R.string.TagYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String name=input.getText().toString().trim();

                            // An empty name falls back to the default label. Semicolons are
                            // removed and newlines are turned into spaces because each entry is
                            // one line of semicolon-separated fields; a name like "A;B" would
                            // otherwise add an extra field.
                            if (name.isEmpty()) name=getString(R.string.LocationSavingNewPosition);
                            name=name.replace(";","");
                            name=name.replace("\n"," ");

                            // Locale.US gives a dot as the decimal separator on every device,
                            // matching the US-locale parsing used when positions are read back. At
                            // most four fraction digits are kept, so 11.575490 becomes 11.5755.
                            NumberFormat formatter=DecimalFormat.getInstance(Locale.US);
                            formatter.setMaximumFractionDigits(4);

                            // The line has three fields, name;lat;lon, such as
                            // "Home;48.1372;11.5755"; the current-position file written by
                            // saveCurrentPosition has a fourth field for the zone.
                            String outString=name+";"+formatter.format(((MainActivity)getActivity()).position.latitude)+";"+formatter.format(((MainActivity)getActivity()).position.longitude)+"\n";
                            FileOutputStream outStream;
                            try {
                                // MODE_APPEND adds to the end, so earlier entries stay. The
                                // success message, the new name and the refresh happen only after
                                // the write succeeds; an IOException shows only the error message.
                                outStream=((MainActivity)getActivity()).openFileOutput("SunLocatorPositionList", Context.MODE_APPEND);
                                outStream.write(outString.getBytes());
                                outStream.close();
                                ((MainActivity)getActivity()).showMessage(getString(R.string.LocationSavingLocationSaved));
                                ((MainActivity)getActivity()).locationName=name;
                                ((MainActivity)getActivity()).refreshViews();
                            } catch (IOException e) {
                                ((MainActivity)getActivity()).showMessage(getString(R.string.LocationSavingErrorSaving));
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.TagCancel), new DialogInterface.OnClickListener() {
                        // Cancel leaves the file and the activity's name untouched.
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Writes one line with MODE_PRIVATE, which replaces the file, so it always holds only the most
     * recent position and zone. It reads position and timeZone without checks and is called only
     * from refreshViews branches where position is set. Write errors are ignored.
     */
    private void saveCurrentPosition() {
        String outString="";

        // An unnamed position yields a line starting with ';'. loadSavedPosition reads that back
        // as an empty first field and replaces it with the last-used-location label.
        if (!locationName.isEmpty()) {
            outString=locationName;
        }
        NumberFormat formatter=DecimalFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(4);

        // Example line: "Home;48.1372;11.5755;Europe/Berlin". The zone ID is the fourth field, and
        // loadSavedPosition requires exactly four fields.
        outString+=";"+formatter.format(position.latitude)+";"+formatter.format(position.longitude)+";"+timeZone.getID()+"\n";
        FileOutputStream outStream;
        try {
            outStream=openFileOutput("SunLocatorCurrentPositionList", Context.MODE_PRIVATE);
            outStream.write(outString.getBytes());
            outStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Restores position, name and zone from the file written by saveCurrentPosition. A missing
     * file raises FileNotFoundException, which is an IOException, so the fields keep their
     * defaults. If several lines were present, the last valid one would win.
     */
    private void loadSavedPosition() {
        FileInputStream inStream;
        try {
            inStream=openFileInput("SunLocatorCurrentPositionList");
            InputStreamReader reader=new InputStreamReader(inStream);
            BufferedReader bufReader=new BufferedReader(reader);
            String line;
            while ((line=bufReader.readLine())!=null) {
                String[] values=line.split(";");
                // Lines that do not split into exactly four fields are skipped.
                if (values.length!=4) continue;
                try {
                    String name=values[0].trim();

                    NumberFormat formatter=DecimalFormat.getInstance(Locale.US);
                    // Parsing with the US format reverses the dot-decimal formatting used when
                    // saving; a line with unparsable numbers is skipped by the catch below. By
                    // then, this loop pass has changed nothing.
                    double latitude=formatter.parse(values[1]).doubleValue();
                    double longitude=formatter.parse(values[2]).doubleValue();
                    // The zone is applied before the position. TimeZone.getTimeZone returns GMT
                    // for an unknown ID, so a damaged zone field yields GMT rather than an error.
                    timeZone=TimeZone.getTimeZone(values[3]);

                    position=new LatLng(latitude,longitude);
                    if (name.isEmpty()) {
                        name=getString(R.string.MainLastUsedLocation);
                    }
                    locationName=name;
                } catch (NumberFormatException e) {
                    continue;
                } catch (ParseException e) {
                    continue;
                }
            }
            bufReader.close();
        } catch (IOException e) {
        }
    }


    /**
     * Chooses one of four layouts from the nullness of position and calendar. Only the last, where
     * both are set, runs the sun and moon calculations and starts the graph and map tasks.
     */
    private void refreshViews() {
        // Neither position nor calendar is set, so every value shows as unknown or not set and
        // both result cards are hidden.
        if (position==null && calendar==null) {
            textLocation.setText(R.string.TagUnknown);
            saveLocationButton.setVisibility(View.GONE);

            textTime.setText(R.string.TagNotSet);
            textTimezone.setText(R.string.TagNotSet);
            notSetInfo.setText(R.string.MainSetLocationDate);
            notSetInfo.setVisibility(View.VISIBLE);
            sunCard.setVisibility(View.GONE);
            moonCard.setVisibility(View.GONE);
            timezoneButton.setVisibility(View.GONE);
        }
        else if (position==null) {
            textLocation.setText(R.string.TagUnknown);
            saveLocationButton.setVisibility(View.GONE);

            notSetInfo.setText(R.string.MainSetLocation);
            notSetInfo.setVisibility(View.VISIBLE);
            sunCard.setVisibility(View.GONE);
            moonCard.setVisibility(View.GONE);
            timezoneButton.setVisibility(View.GONE);
            textTime.setText(dateTimeFormat.format(calendar.getTime()));
            // The long and short zone names are chosen by whether the shown instant falls in
            // daylight time, giving text like "Central European Summer Time (CEST)".
            textTimezone.setText(timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.LONG)+" ("+timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT)+")");
        }
        else if (calendar==null) {
            textTime.setText(R.string.TagNotSet);
            textTimezone.setText(R.string.TagNotSet);
            textLocation.setText(((locationName.isEmpty())? "":locationName+"\n")+"Lat: "+String.format("%.4f",position.latitude)+"\nLon: "+String.format("%.4f",position.longitude));
            saveLocationButton.setVisibility(View.VISIBLE);
            saveCurrentPosition();
            notSetInfo.setVisibility(View.VISIBLE);
            sunCard.setVisibility(View.GONE);
            moonCard.setVisibility(View.GONE);
            timezoneButton.setVisibility(View.GONE);
            notSetInfo.setText(R.string.MainSetDateTime);
        }
        else {
            saveLocationButton.setVisibility(View.VISIBLE);
            timezoneButton.setVisibility(View.VISIBLE);
            // Saving on every refresh keeps the persistent file in step with whatever position is
            // on screen.
            saveCurrentPosition();
            textLocation.setText(((locationName.isEmpty())? "":locationName+"\n")+"Lat: "+String.format("%.4f",position.latitude)+"\nLon: "+String.format("%.4f",position.longitude));
            textTime.setText(dateTimeFormat.format(calendar.getTime()));
            textTimezone.setText(timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.LONG)+" ("+timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT)+")");
            notSetInfo.setVisibility(View.GONE);

            sunCard.setVisibility(View.VISIBLE);
            moonCard.setVisibility(View.VISIBLE);

            // The sun position uses the chosen instant. In the rise/set array, index 0 is sunrise,
            // 1 is solar noon and 2 is sunset; in the twilight arrays, 0 is the morning crossing
            // and 1 the evening crossing. A null entry means there is no such event that day, so
            // each text below defaults to the "none" string.
            AzAlt sunPosition=SolarCalculator.calculate(calendar,position.latitude,position.longitude,JulianDate.fromCalendar(calendar));
            GregorianCalendar[] sunTime=SunTimes.getRiseSetTimes(calendar,position.latitude,position.longitude,JulianDate.fromCalendar(calendar));
            // The thresholds -6, -12 and -18 degrees give civil, nautical and astronomical
            // twilight; the +6 degree result bounds the golden-hour spans below.
            GregorianCalendar[] civilTime=SunTimes.getTwilightTimes(-6.0,calendar,position.latitude,position.longitude,JulianDate.fromCalendar(calendar));
            GregorianCalendar[] nauticalTime=SunTimes.getTwilightTimes(-12.0,calendar,position.latitude,position.longitude,JulianDate.fromCalendar(calendar));
            GregorianCalendar[] astroTime=SunTimes.getTwilightTimes(-18.0,calendar,position.latitude,position.longitude,JulianDate.fromCalendar(calendar));
            GregorianCalendar[] goldenHourTime=SunTimes.getTwilightTimes(6.0,calendar,position.latitude,position.longitude,JulianDate.fromCalendar(calendar));

            String blueHourMorning=getString(R.string.TagNone);
            String blueHourEvening=getString(R.string.TagNone);
            String goldenHourMorning=getString(R.string.TagNone);
            String goldenHourEvening=getString(R.string.TagNone);
            // The morning blue hour runs from the morning -6 degree crossing to sunrise, and the
            // evening one from sunset to the evening -6 degree crossing. A span is shown only when
            // both of its ends exist.
            if (civilTime[0]!=null && sunTime[0]!=null) {
                blueHourMorning=timeFormat.format(civilTime[0].getTime())+" - "+timeFormat.format(sunTime[0].getTime());
            }
            if (civilTime[1]!=null && sunTime[2]!=null) {
                blueHourEvening=timeFormat.format(sunTime[2].getTime())+" - "+timeFormat.format(civilTime[1].getTime());
            }
            // The morning golden hour runs from sunrise to the morning +6 degree crossing, and the
            // evening one from the evening +6 degree crossing to sunset.
            if (sunTime[0]!=null && goldenHourTime[0]!=null) {
                goldenHourMorning=timeFormat.format(sunTime[0].getTime())+" - "+timeFormat.format(goldenHourTime[0].getTime());
            }
            if (sunTime[2]!=null && goldenHourTime[1]!=null) {
                goldenHourEvening=timeFormat.format(goldenHourTime[1].getTime())+" - "+timeFormat.format(sunTime[2].getTime());
            }

            String sunrise=getString(R.string.TagNone);
            if (sunTime[0]!=null) {
                // The azimuth is recomputed at the sunrise instant itself, so it gives the
                // direction of sunrise rather than the current sun direction.
                sunrise=timeFormat.format(sunTime[0].getTime())+" [Azi: "+String.format("%.1f",SolarCalculator.calculate(sunTime[0],position.latitude,position.longitude,JulianDate.fromCalendar(calendar)).getAzimuth())+"°]";
            }

            String solarNoon=getString(R.string.TagNone);
            if (sunTime[1]!=null) {
                // The noon angle is 90 minus getAltitude at the noon instant, the same conversion
                // used for the current elevation below.
                solarNoon=timeFormat.format(sunTime[1].getTime())+" [Ele: "+String.format("%.1f",90-SolarCalculator.calculate(sunTime[1],position.latitude,position.longitude,JulianDate.fromCalendar(calendar)).getAltitude())+"°]";
            }

            String sunset=getString(R.string.TagNone);
            if (sunTime[2]!=null) {
                sunset=timeFormat.format(sunTime[2].getTime())+" [Azi: "+String.format("%.1f",SolarCalculator.calculate(sunTime[2],position.latitude,position.longitude,JulianDate.fromCalendar(calendar)).getAzimuth())+"°]";
            }

            String dawnCivil=getString(R.string.TagNone);
            if (civilTime[0]!=null) {
                dawnCivil=timeFormat.format(civilTime[0].getTime());
            }

            String duskCivil=getString(R.string.TagNone);
            if (civilTime[1]!=null) {
                duskCivil=timeFormat.format(civilTime[1].getTime());
            }

            String dawnNautical=getString(R.string.TagNone);
            if (nauticalTime[0]!=null) {
                dawnNautical=timeFormat.format(nauticalTime[0].getTime());
            }

            String duskNautical=getString(R.string.TagNone);
            if (nauticalTime[1]!=null) {
                duskNautical=timeFormat.format(nauticalTime[1].getTime());
            }

            String dawnAstronomical=getString(R.string.TagNone);
            if (astroTime[0]!=null) {
                dawnAstronomical=timeFormat.format(astroTime[0].getTime());
            }

            String duskAstronomical=getString(R.string.TagNone);
            if (astroTime[1]!=null) {
                duskAstronomical=timeFormat.format(astroTime[1].getTime());
            }

            String durationTime=getString(R.string.TagNone);
            // The day length is sunset minus sunrise. When sunset falls earlier on the clock than
            // sunrise, a copy of sunset is moved one day ahead: a 22:00 rise and a 02:00 set give
            // -20 h, corrected to 4h 0min. A 06:30 rise and a 20:15 set give 825 minutes, shown as
            // 13h 45min.
            if (sunTime[0]!=null && sunTime[2]!=null) {
                long millisDuration=sunTime[2].getTimeInMillis()-sunTime[0].getTimeInMillis();
                if (millisDuration<0) {
                    GregorianCalendar correctedTime=(GregorianCalendar)sunTime[2].clone();
                    correctedTime.add(Calendar.DAY_OF_YEAR,1);
                    millisDuration=correctedTime.getTimeInMillis()-sunTime[0].getTimeInMillis();
                }
                int minutes=(int)(millisDuration/60000);
                int hours=minutes/60;
                minutes-=hours*60;
                durationTime=hours+"h "+minutes+"min";
            }

            // The shadow ratio is height to shadow length, 1 : 1/tan(elevation). At 45 degrees
            // this gives "1:1.00", and at 30 degrees tan is about 0.577, giving "1:1.73". At an
            // elevation of zero or below, the sun is reported as not visible.
            String shadowLength=getString(R.string.TagNotVisible);
            double elevation=90-sunPosition.getAltitude();
            if (elevation>0.0) {
                double tan=Math.tan(Math.toRadians(elevation));
                double ratio=1.0/tan;

                shadowLength="1:"+String.format("%.2f",ratio);
            }

            // Both solstices are computed for the calendar's year in the chosen zone; index 0 is
            // summer and 1 is winter, and either may be null.
            GregorianCalendar[] solstices={Seasons.summerSolstice(calendar.get(Calendar.YEAR),position.latitude,timeZone),Seasons.winterSolstice(calendar.get(Calendar.YEAR),position.latitude,timeZone)};

            String winterSolstice=getString(R.string.TagNone);
            if (solstices[1]!=null) {
                winterSolstice=dateTimeFormat.format(solstices[1].getTime())+"\n";
                // The day length on each solstice date is computed like the current day length,
                // including the one-day correction when sunset reads earlier than sunrise.
                GregorianCalendar[] dayTime=SunTimes.getRiseSetTimes(solstices[1],position.latitude,position.longitude,JulianDate.fromCalendar(calendar));
                if (dayTime[0]!=null && dayTime[2]!=null) {
                    long millisDuration=dayTime[2].getTimeInMillis()-dayTime[0].getTimeInMillis();
                    if (millisDuration<0) {
                        GregorianCalendar correctedTime=(GregorianCalendar)dayTime[2].clone();
                        correctedTime.add(Calendar.DAY_OF_YEAR,1);
                        millisDuration=correctedTime.getTimeInMillis()-dayTime[0].getTimeInMillis();
                    }
                    int minutes=(int)(millisDuration/60000);
                    int hours=minutes/60;
                    minutes-=hours*60;
                    winterSolstice=winterSolstice+this.getString(R.string.TagDayDuration)+": "+hours+"h "+minutes+"min";
                }
            }

            String summerSolstice=getString(R.string.TagNone);
            if (solstices[0]!=null) {
                summerSolstice=dateTimeFormat.format(solstices[0].getTime())+"\n";
                GregorianCalendar[] dayTime=SunTimes.getRiseSetTimes(solstices[0],position.latitude,position.longitude,JulianDate.fromCalendar(calendar));
                if (dayTime[0]!=null && dayTime[2]!=null) {
                    long millisDuration=dayTime[2].getTimeInMillis()-dayTime[0].getTimeInMillis();
                    if (millisDuration<0) {
                        GregorianCalendar correctedTime=(GregorianCalendar)dayTime[2].clone();
                        correctedTime.add(Calendar.DAY_OF_YEAR,1);
                        millisDuration=correctedTime.getTimeInMillis()-dayTime[0].getTimeInMillis();
                    }
                    int minutes=(int)(millisDuration/60000);
                    int hours=minutes/60;
                    minutes-=hours*60;
                    summerSolstice=summerSolstice+this.getString(R.string.TagDayDuration)+": "+hours+"h "+minutes+"min";
                }
            }

            ((TextView) findViewById(R.id.sunrise)).setText(sunrise);
            ((TextView) findViewById(R.id.sunset)).setText(sunset);
            ((TextView) findViewById(R.id.duration)).setText(durationTime);
            ((TextView) findViewById(R.id.civilDawn)).setText(dawnCivil);
            ((TextView) findViewById(R.id.civilDusk)).setText(duskCivil);
            ((TextView) findViewById(R.id.nauticalDawn)).setText(dawnNautical);
            ((TextView) findViewById(R.id.nauticalDusk)).setText(duskNautical);
            ((TextView) findViewById(R.id.astronomicalDawn)).setText(dawnAstronomical);
            ((TextView) findViewById(R.id.astronomicalDusk)).setText(duskAstronomical);
            ((TextView) findViewById(R.id.solarNoon)).setText(solarNoon);
            ((TextView) findViewById(R.id.currentSun)).setText(getString(R.string.SunPositionAt)+" "+timeFormat.format(calendar.getTime()));
            ((TextView) findViewById(R.id.currentAzimuth)).setText(String.format("%.1f",sunPosition.getAzimuth())+"°");
            ((TextView) findViewById(R.id.currentElevation)).setText(String.format("%.1f",elevation)+"°");
            ((TextView) findViewById(R.id.shadowRatio)).setText(shadowLength);
            ((TextView) findViewById(R.id.bluehourmorning)).setText(blueHourMorning);
            ((TextView) findViewById(R.id.bluehourevening)).setText(blueHourEvening);
            ((TextView) findViewById(R.id.goldenhourmorning)).setText(goldenHourMorning);
            ((TextView) findViewById(R.id.goldenhourevening)).setText(goldenHourEvening);
            ((TextView) findViewById(R.id.winterSolstice)).setText(winterSolstice);
            ((TextView) findViewById(R.id.summerSolstice)).setText(summerSolstice);

            // Each refresh starts the day-elevation graph, so a year graph chosen with
            // showGraphYear is replaced by the day graph on the next refresh.
            new ElevationGraphTask().execute(GraphType.DAY_ELEVATION);	// must be on UI thread

            //get Day/Night map
            new DayNightMapTask().execute(calendar);

            //get moon data
            MoonCalculator.MoonCoordinates moonPosition=MoonCalculator.getMoonCoordinates(calendar,position.latitude,position.longitude,100);
            // The moon phase sign selects the text: a negative phase is shown as waning, and the
            // magnitude times 100 as a percentage, so -0.25 becomes "25% (waning)". The hasRise
            // and hasSet flags guard the rise and set times.
            MoonCalculator.MoonRiseSet moonTimes=MoonCalculator.getMoonRiseSet(calendar,position.latitude,position.longitude,100);

            // Unlike the sun, the moon's altitude is used directly as the elevation for the shadow
            // ratio, without subtracting it from 90.
            String moonShadow=getString(R.string.TagNotVisible);
            elevation=moonPosition.altitude;
            if (elevation>0.0) {
                double tan=Math.tan(Math.toRadians(elevation));
                double ratio=1.0/tan;

                moonShadow="1:"+String.format("%.2f",ratio);
            }

            String moonRise=getString(R.string.TagNone);
            // As with the sun, the moon's azimuth is recomputed at the rise and set instants.
            if (moonTimes.hasRise) {
                MoonCalculator.MoonCoordinates moonAtRise=MoonCalculator.getMoonCoordinates(moonTimes.rise,position.latitude,position.longitude,100);
                moonRise=timeFormat.format(moonTimes.rise.getTime())+" [Azi: "+String.format("%.1f",moonAtRise.azimuth)+"°]";
            }

            String moonSet=getString(R.string.TagNone);
            if (moonTimes.hasSet) {
                MoonCalculator.MoonCoordinates moonAtSet=MoonCalculator.getMoonCoordinates(moonTimes.set,position.latitude,position.longitude,100);
                moonSet=timeFormat.format(moonTimes.set.getTime())+" [Azi: "+String.format("%.1f",moonAtSet.azimuth)+"°]";
            }

            ((TextView) findViewById(R.id.moonAzi)).setText(String.format("%.1f",moonPosition.azimuth)+"°");
            ((TextView) findViewById(R.id.moonEle)).setText(String.format("%.1f",moonPosition.altitude)+"°");
            ((TextView) findViewById(R.id.currentMoon)).setText(getString(R.string.MoonPosition)+" "+timeFormat.format(calendar.getTime()));
            ((TextView) findViewById(R.id.moonRise)).setText(moonRise);
            ((TextView) findViewById(R.id.moonSet)).setText(moonSet);
            ((TextView) findViewById(R.id.moonShadow)).setText(moonShadow);
            ((TextView) findViewById(R.id.moonPhase)).setText(String.format("%.0f",(Math.abs(moonPosition.phase)*100))+"%"+" ("+getString((moonPosition.phase<0)?R.string.MoonWaning:R.string.MoonWaxing)+")");

            //get moon image
            Bitmap img=null;
            // Rendering is tried once more after System.gc() on OutOfMemoryError. If it fails
            // again, a message is shown and img stays null, so the previous image remains.
            try {
                img= MoonIcon.renderMoonIcon(this, moonPosition.phase, position.latitude,100);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
                System.gc();
                try {
                    img= MoonIcon.renderMoonIcon(this, moonPosition.phase, position.latitude,100);
                } catch (OutOfMemoryError err2) {
                    err2.printStackTrace();
                    showMessage("Out of Memory; can't get Moon image");
                }
            }

            // The image view is changed only when rendering produced a bitmap.
            if (img!=null) {
                ((ImageView) findViewById(R.id.moonImage)).setImageBitmap(img);
            }

            // The note names the short zone abbreviation for the shown instant, so it switches
            // between standard and daylight names with the date.
            sunInfo.setText(getString(R.string.TimezoneInfo)+" "+timeZone.getDisplayName(timeZone.inDaylightTime(calendar.getTime()), TimeZone.SHORT));
            // The moon graph starts last, after the moon card text is filled in.
            new MoonGraphTask().execute(GraphType.Moon);
        }
    }

    /**
     * Only stores the update; the screen is not refreshed, and the position changes only when
     * getLocationGPS is used.
     */
    @Override
    public void onLocationChanged (Location location) {
        lastLocation=location;
    }

    /**
     * Starts periodic updates and reads the last known fix. When there is none, updates are
     * requested again. A SecurityException, raised when the location permission is missing, is
     * logged and otherwise ignored.
     */
    @Override
    public void onConnected (Bundle hint) {
        try {
            locationApi.requestLocationUpdates(apiClient, locationRequest, this);
            lastLocation = locationApi.getLastLocation(apiClient);
            if (lastLocation==null) {
                locationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        } catch (SecurityException se) {
            System.err.println("Location: Security exception");
        }
    }

    /**
     * A failed connection is only logged; getLocationGPS later catches the IllegalStateException
     * that calls on an unconnected client can raise.
     */
    @Override
    public void onConnectionFailed (ConnectionResult result) {
        System.err.println("Connection failed");
    }

    /**
     * Needs the coordinator layout from activity_main_older, so it works only after
     * setContentView.
     */
    public void showMessage(String message){
        Snackbar.make(findViewById(R.id.myCoordinatorLayout),
                message,
                Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * A suspension is only logged; the client is reconnected by onStart.
     */
    @Override
    public void onConnectionSuspended (int cause) {
        System.err.println("connection suspended");
    }

    /**
     * Sets the flag so that a recreated activity also takes the clock time, and builds the
     * calendar in the chosen zone at the present instant.
     */
    public void getCurrentTime(View view) {
        useCurrentTime=true;
        calendar=new GregorianCalendar(timeZone);
        refreshViews();
    }

    /**
     * The flag is set as soon as the dialog is shown, before the user picks anything; the date
     * itself arrives later through onDateSet.
     */
    public void setDate(View view) {
        DialogFragment datePicker=new DatePickerFragment();
        datePicker.show(getFragmentManager(), "datePicker");
        useCurrentTime=false;
    }

    public void setTime(View view) {
        useCurrentTime=false;
        DialogFragment timePicker=new TimePickerFragment();
        timePicker.show(getFragmentManager(), "timePicker");
    }

    /**
     * The chosen zone ID comes back through onActivityResult under timezoneRequestCode.
     */
    public void setTimezoneList(View view) {

        Intent intent=new Intent(this, TimezoneListActivity.class);

        startActivityForResult(intent, timezoneRequestCode);
    }

    /**
     * Switches to the device's default zone and reports its display name.
     */
    public void setTimezoneDefault(View view) {
        TimeZone newZone=TimeZone.getDefault();
        applyTimeZone(newZone);
        showMessage(getString(R.string.MainTitleTimezone) + ": " + timeZone.getDisplayName());
    }

    /**
     * Keeps the same instant and changes only the wall-clock reading: noon in a UTC zone becomes
     * 14:00 after switching to a UTC+2 zone. calendar is read first, so it must be set before this
     * runs. The zone progress bar shown by showTimezoneProgress is hidden again here.
     */
    public void applyTimeZone(TimeZone newZone) {
        GregorianCalendar newCalendar=new GregorianCalendar(newZone);
        newCalendar.setTimeInMillis(calendar.getTimeInMillis());

        timeZone=newZone;
        calendar=newCalendar;
        dateFormat.setTimeZone(timeZone);
        shortDateFormat.setTimeZone(timeZone);
        dateTimeFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);

        ((ProgressBar) findViewById(R.id.progressBarTimezone)).setVisibility(View.GONE);
        refreshViews();
    }

    /**
     * Does nothing unless both position and instant are known. The instant is passed along with
     * the coordinates, and the fetched zone arrives through onTimezoneSelected, which calls
     * applyTimeZone.
     */
    public void setTimezoneLocation(View view){
        if (position==null || calendar==null) return;
        TimezoneFetcher.obtain(position.latitude,position.longitude,calendar.getTimeInMillis(),this,ServerSettings.get(this,"com.google.android.timezone.API_KEY","")).fetchTimezone();
    }

    /**
     * The entered values arrive through onCoordinatesEntered.
     */
    public void getLocationCoords(View view) {
        CoordinatesDialog coordDialog=new CoordinatesDialog();
        coordDialog.show(getSupportFragmentManager(),"enterCoords");
    }

    /**
     * A cancelled dialog changes nothing. A longitude beyond ±180 is rejected, and so is a
     * latitude beyond ±88, so 89.5 is refused with a message. Accepted coordinates reset altitude
     * to 500 and clear the name.
     */
    @Override
    public void onCoordinatesEntered(boolean success,double latitude,double longitude) {
        if (!success) return;
        if (Math.abs(longitude)>180) {
            showMessage(getString(R.string.CoordsDialogLongOutOfRange));
            return;
        } else if (Math.abs(latitude)>88) {
            showMessage(getString(R.string.CoordsDialogLatOutOfRange));
            return;
        }

        position=new LatLng(latitude,longitude);
        altitude=500;
        locationName="";
        refreshViews();
    }

    /**
     * Without the fine-location permission, only the permission request is made; this class has no
     * permission-result handler, so the button has to be pressed again once the permission is
     * granted.
     */
    public void getLocationGPS(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            try {
                // Reads the last known fix directly from the API. When none exists, the user is
                // told GPS is off and updates are started. An unconnected client raises
                // IllegalStateException, which is logged.
                lastLocation = locationApi.getLastLocation(apiClient);
                if (lastLocation != null) {
                    position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    // The altitude of the fix replaces the fixed default used for typed
                    // coordinates.
                    altitude = (float) lastLocation.getAltitude();
                    locationName = "";
                    refreshViews();
                } else {
                    showMessage(getString(R.string.GPSNotTurnedOn));
                    locationApi.requestLocationUpdates(apiClient, locationRequest, this);
                }
            } catch (SecurityException se) {
                System.err.println("Location: Security exception");
            } catch (IllegalStateException ase) {
                System.err.println("Illegal State Exception");
            }
        }
    }

    /**
     * The result comes back in onActivityResult under mapRequestCode. Any failure to start the
     * chooser is shown as a message.
     */
    public void getLocationMap(View view) {

        try {
            Intent intent = new Intent(this, ChooseFromMapActivity.class);
            startActivityForResult(intent,mapRequestCode);
        } catch (Exception e) {
            showMessage(getString(R.string.MapsCantOpen));
        }
    }

    /**
     * The chosen entry comes back in onActivityResult under storageRequestCode.
     */
    public void getLocationStorage(View view) {
        Intent intent=new Intent(this, PositionListActivity.class);
        startActivityForResult(intent, storageRequestCode);
    }

    /**
     * Requires both a position and a date. A missing maps package only triggers a message, and the
     * launch is still attempted. msg is cleared only after startActivity returns, so any exception
     * while building or starting the intent leaves the message to be shown. The sky object comes
     * from the tag of the tapped view.
     */
    public void showMap(View view) {
        if (position==null) {
            showMessage(getString(R.string.LocationNoLocationChosen));
        } else if (calendar ==null) {
            showMessage(getString(R.string.DateNotSet));
        } else {
            if (!isMapsInstalled()) showMessage(getString(R.string.MapViewCantOpen));
            String msg=getString(R.string.MapViewCantOpen);
            try {
                Intent intent=new Intent(this, MapsActivity.class);

                intent.putExtra("date",calendar);
                intent.putExtra("latitude",position.latitude);
                intent.putExtra("longitude",position.longitude);
                intent.putExtra("altitude",altitude);
                intent.putExtra("skyObject",view.getTag().toString());
                startActivity(intent);
                msg=null;
            } catch (Exception e) {
                //do nothing
            }
            if (msg!=null) showMessage(msg);
        }
    }

    /**
     * The fetcher calls this while querying; applyTimeZone hides the progress bar again when a
     * zone arrives.
     */
    public void showTimezoneProgress() {
        ((ProgressBar) findViewById(R.id.progressBarTimezone)).setVisibility(View.VISIBLE);
        textTimezone.setText(R.string.TimezoneQueryingServer);
    }

    /**
     * The fetcher uses the activity itself as its context.
     */
    @Override
    public Context requireContext() {
        return this;
    }

    /**
     * A zone from the fetcher is applied like any other, keeping the same instant.
     */
    @Override
    public void onTimezoneSelected(TimeZone newZone) {
        applyTimeZone(newZone);
    }

    /**
     * Result codes that match none of the three requests return early without refreshing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String msg=null;

        if (requestCode==mapRequestCode) {  // called from the place chooser response
            if (resultCode == RESULT_OK) {
                // Missing coordinate extras default to 0. The name is taken as given and shown in
                // the message.
                position= new LatLng(intent.getDoubleExtra("lat",0),intent.getDoubleExtra("long",0));
                locationName=intent.getStringExtra("name");
                msg=getString(R.string.MainTitleLocation)+": "+locationName;
            } else {
                msg=getString(R.string.LocationNoLocationChosen);
            }
            showMessage(msg);
        } else if (requestCode==storageRequestCode) { // called from stored location list response
            if (resultCode == RESULT_OK) {
                String name=intent.getStringExtra("name");
                // 1080 lies outside every valid coordinate range, so it marks a missing extra. In
                // that case the position is cleared rather than left as it was.
                double latitude=intent.getDoubleExtra("lat",1080);
                double longitude=intent.getDoubleExtra("long",1080);
                if (latitude==1080 || longitude==1080) {
                    msg=getString(R.string.LocationNoLocationChosen);
                    position=null;
                    locationName="";
                } else {
                    position=new LatLng(latitude,longitude);
                    locationName=name;
                    msg=getString(R.string.MainTitleLocation)+": "+name;
                }
            } else {
                msg=getString(R.string.LocationNoLocationChosen);
            }
            showMessage(msg);
        } else if (requestCode==timezoneRequestCode) { // called from stored timezone list response
            // A cancelled result, or one without a zone name, shows the no-zone message.
            String usedTimezone=(resultCode == RESULT_OK)? intent.getStringExtra("timezone-name") : null;
            if (usedTimezone != null) {
                // The ID is checked against the available IDs because TimeZone.getTimeZone
                // silently falls back to GMT for unknown ones. An unknown ID changes nothing and
                // shows no message.
                List<String> availableTimezones=Arrays.asList(TimeZone.getAvailableIDs());

                if (availableTimezones.contains(usedTimezone)) {
                    TimeZone newZone=TimeZone.getTimeZone(usedTimezone);
                    applyTimeZone(newZone);
                    msg=getString(R.string.MainTitleTimezone)+": "+newZone.getDisplayName();
                    showMessage(msg);
                }
            } else {
                msg=getString(R.string.TimezoneNotimezonechosen);
                showMessage(msg);
            }
        } else {
            return;
        }
        // All three handled results end in a full refresh; for a zone change this runs after the
        // one inside applyTimeZone.
        refreshViews();  //display everything again
    }

    /**
     * Same guards as showMap. A missing camera permission only starts the permission request, so
     * the user has to tap again after granting. The failure message is set before the launch and
     * cleared after startActivity returns, so any exception leaves it to be shown.
     */
    public void showCamera(View view) {
        String msg=null;
        if (position==null) {
            msg=getString(R.string.LocationNoLocationChosen);
        } else if (calendar ==null) {
            msg=getString(R.string.DateNotSet);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 1);
            } else {
                msg=getString(R.string.CameraViewCantOpen);
                Intent intent=null;
                try {
                    intent=new Intent(this, CameraActivity.class);
                    intent.putExtra("date",calendar);
                    intent.putExtra("latitude",position.latitude);
                    intent.putExtra("longitude",position.longitude);
                    intent.putExtra("altitude",altitude);
                    intent.putExtra("skyObject",view.getTag().toString());
                    startActivity(intent);
                    msg=null;
                } catch (Exception e) {
                    //do nothing
                }

            }
        }
        if (msg!=null) showMessage(msg);
    }

    /**
     * Builds the intent before the try, so only startActivity is retried. On OutOfMemoryError the
     * code calls System.gc() and tries once more, and only a second failure sets the message.
     */
    public void showDayNightActivity(View view) {
        String msg=null;
        Intent intent = new Intent(this, DayNightActivity.class);
        intent.putExtra("date", calendar);
        intent.putExtra("latitude", position.latitude);
        intent.putExtra("longitude", position.longitude);
        intent.putExtra("altitude", altitude);
        intent.putExtra("skyObject", "Sun");
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            System.gc();
            try {
                startActivity(intent);
            } catch (OutOfMemoryError err2) {
                err2.printStackTrace();
                msg="Out of Memory; can't open Day/Night view";
            }
        }
        if (msg != null) showMessage(msg);
    }

    /**
     * Clears the info line and redraws the day graph; nothing happens until both position and
     * calendar are set.
     */
    public void showGraphDay(View view) {
        graphInfo.setText("");
        if (position!=null && calendar!=null) {
            new ElevationGraphTask().execute(GraphType.DAY_ELEVATION);	// must be on UI thread
        }
    }

    /**
     * Shows sunrise and sunset times over a year; like the day graph, it needs both position and
     * calendar.
     */
    public void showGraphYear(View view) {
        graphInfo.setText("");
        if (position!=null && calendar!=null) {
            new ElevationGraphTask().execute(GraphType.YEAR_SUNSET);	// must be on UI thread
        }
    }

    /**
     * Tells the graph tasks which series to build; ElevationGraphTask handles the two sun types,
     * and MoonGraphTask always builds the phase series.
     */
    public enum GraphType {
        DAY_ELEVATION, YEAR_SUNSET, Moon;
    }

    /**
     * doInBackground reads the activity's calendar and position and fills the series and time
     * bounds kept in this task's fields; onPostExecute then configures sunGraph from them on the
     * UI thread. Those fields carry the results between the two threads.
     */
    private class ElevationGraphTask extends AsyncTask<GraphType,Integer,Integer> {
        SimpleXYSeries elevationSeries, sunsetSeries;
        Number startTime, endTime;
        GraphType graphType;
        protected Integer doInBackground(GraphType... params) {
            graphType=params[0];
            if (graphType==GraphType.DAY_ELEVATION) {
                // 24*60/5 = 288 samples, one every five minutes starting at midnight of the chosen
                // day.
                Number[] times=new Number[24*60/5];
                Number[] elevationValues=new Number[24*60/5];
                GregorianCalendar newCalendar=(GregorianCalendar)calendar.clone();

                // Only the hour and minute are reset; the seconds and milliseconds are carried
                // over from the chosen instant.
                newCalendar.set(Calendar.HOUR_OF_DAY,0);
                newCalendar.set(Calendar.MINUTE,0);
                startTime=newCalendar.getTime().getTime();
                // i counts minutes and i/5 is the slot, so i = 60 fills slot 12, the sample for
                // 01:00. Each sample stores epoch milliseconds as x and 90 minus getAltitude as y.
                for (int i=0;i<24*60;i+=5) {
                    float value=(float)(90-SolarCalculator.calculate(newCalendar,position.latitude,position.longitude,JulianDate.fromCalendar(newCalendar)).getAltitude());
                    times[i/5]=newCalendar.getTime().getTime();
                    elevationValues[i/5]=value;
                    newCalendar.add(Calendar.MINUTE,5);
                }
                // After 288 five-minute steps, endTime is 1440 minutes past the start, which fixes
                // the right edge of the domain.
                endTime=newCalendar.getTime().getTime();
                elevationSeries=new SimpleXYSeries(Arrays.asList(times),Arrays.asList(elevationValues),getString(R.string.TagElevation));
            } else if (graphType==GraphType.YEAR_SUNSET) {
                // The year graph takes one sample per day for 365 steps, beginning at the day
                // given by setting DAY_OF_YEAR to 0 on a copy of the calendar.
                GregorianCalendar newCalendar=(GregorianCalendar)calendar.clone();
                newCalendar.set(Calendar.DAY_OF_YEAR,0);

                Number[] dayValues=new Number[365];
                Number[] sunriseValues=new Number[365];
                Number[] sunsetValues=new Number[365];

                startTime=newCalendar.getTime().getTime();

                for (int i=0;i<365;i++) {
                    GregorianCalendar[] sunTime=SunTimes.getRiseSetTimes(newCalendar,position.latitude,position.longitude,JulianDate.fromCalendar(newCalendar));
                    // Days without a sunrise keep -1 and days without a sunset keep 25, both
                    // outside the fixed 0 to 24 range set in onPostExecute.
                    float sunriseFloat=-1f;
                    float sunsetFloat=25f;
                    if (sunTime[0]!=null) {
                        // Times become decimal hours, so a sunrise at 06:45 is stored as 6.75.
                        sunriseFloat=(float)sunTime[0].get(Calendar.HOUR_OF_DAY)+sunTime[0].get(Calendar.MINUTE)/(float)60;
                    }
                    if (sunTime[2]!=null) {
                        sunsetFloat=(float)sunTime[2].get(Calendar.HOUR_OF_DAY)+sunTime[2].get(Calendar.MINUTE)/(float)60;
                    }

                    dayValues[i]=newCalendar.getTime().getTime();
                    sunriseValues[i]=sunriseFloat;
                    sunsetValues[i]=sunsetFloat;

                    newCalendar.add(Calendar.DAY_OF_YEAR,1);
                }
                endTime=newCalendar.getTime().getTime();

                elevationSeries=new SimpleXYSeries(Arrays.asList(dayValues),Arrays.asList(sunriseValues),getString(R.string.GraphSunriseTitle));
                sunsetSeries=new SimpleXYSeries(Arrays.asList(dayValues),Arrays.asList(sunsetValues),getString(R.string.GraphSunsetTitle));
            }
            return null;
        }

        /**
         * The task never calls publishProgress, so this receives nothing.
         */
        protected void onProgressUpdate(Integer... values) {    // called whenever the thread calls publish progress()
            // in this case, we just ignore it
        }

        /**
         * The shared setup comes first: the domain uses the bounds computed in the background, and
         * old markers and the title are cleared before the type-specific series are added.
         */
        protected void onPostExecute(Integer in) {       // called whenever thread is finished
            graphInfo.setText("");
            sunGraph.setDomainBoundaries(startTime,endTime, BoundaryMode.FIXED);
            sunGraph.getLegend().setDrawIconBackgroundEnabled(false);
            sunGraph.removeMarkers();
            sunGraph.getTitle().setVisible(false);
            sunGraph.getTitle().pack();

            //do the display thing if there is a valid graph type
            if (graphType==GraphType.DAY_ELEVATION) {
                // The orange line has no vertex, fill or point-label formatting.
                LineAndPointFormatter elevationFormat=new LineAndPointFormatter(Color.rgb(233, 131, 36),
                        null, null, null);
                sunGraph.clear();
                sunGraph.addSeries(elevationSeries,elevationFormat);
                sunGraph.setUserRangeOrigin(0);
                // The range is fixed from -90 to 90 degrees, with the origin line at 0 drawn in
                // black, so the horizon shows as a line.
                sunGraph.setRangeBoundaries(-90,90, BoundaryMode.FIXED);
                sunGraph.getDomainTitle().setText(MainActivity.this.getString(R.string.TagTimeOfDay));
                sunGraph.getRangeTitle().setText(MainActivity.this.getString(R.string.TagElevation));
                sunGraph.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);

                // Bottom labels treat each x value as epoch milliseconds and format it with
                // timeFormat, so they follow the chosen zone.
                sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        Number num = (Number) object;
                        return timeFormat.format(num,buffer,field);
                    }
                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });
                // Elevation labels are whole degrees.
                sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("##°"));

                // Only ACTION_DOWN is handled. The tap selects the nearest data point, places
                // crosshair markers on it and writes its time and elevation to graphInfo.
                sunGraph.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
                            PointF touchPoint=new PointF(motionEvent.getX(),motionEvent.getY());
                            Pair<Integer, XYSeries> closestSeries=null;
                            if (sunGraph.containsPoint(touchPoint.x, touchPoint.y)) {
                                Number xVal = sunGraph.getXVal(touchPoint);
                                Number yVal = sunGraph.getYVal(touchPoint);

                                double minX=0;
                                double minY=0;

                                // The first non-null point becomes the initial candidate, and a
                                // point with a smaller x distance then replaces it. When x
                                // distances are equal, a point wins only if it is closer in y and
                                // lies at or above the touch height.
                                for(SeriesBundle seriesBundle : sunGraph.getRegistry().getSeriesAndFormatterList()){
                                    XYSeries series=(XYSeries) seriesBundle.getSeries();

                                    for(int i = 0; i < series.size(); i++) {
                                        Number thisX = series.getX(i);
                                        Number thisY = series.getY(i);
                                        if(thisX != null && thisY != null) {
                                            double diffX = Region.measure(xVal, thisX).doubleValue();
                                            double diffY = Region.measure(yVal, thisY).doubleValue();

                                            // check if the dataPoint is the closest to the touch point
                                            if(closestSeries == null) {
                                                closestSeries = new Pair<Integer, XYSeries>(i, series);
                                                minX = diffX;
                                                minY = diffY;
                                            } else if (diffX < minX) {
                                                closestSeries = new Pair<Integer, XYSeries>(i, series);
                                                minX = diffX;
                                                minY = diffY;
                                            } else if (diffX==minX) {
                                                if (diffY < minY && thisY.doubleValue() >= yVal.doubleValue()) {
                                                    closestSeries = new Pair<Integer, XYSeries>(i, series);
                                                    minX = diffX;
                                                    minY = diffY;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // A tap outside the plot area, or on a graph without points, clears
                            // the markers and the info text.
                            if (closestSeries==null) {
                                graphInfo.setText("");
                                sunGraph.removeMarkers();
                            } else {
                                sunGraph.removeMarkers();
                                sunGraph.addMarker(new YValueMarker(closestSeries.second.getY(closestSeries.first),""));
                                sunGraph.addMarker(new XValueMarker(closestSeries.second.getX(closestSeries.first),""));

                                graphInfo.setText(getString(R.string.GraphInfo1_Time)+": "+timeFormat.format(closestSeries.second.getX(closestSeries.first))+" "+getString(R.string.TagElevation)+": "+(new DecimalFormat("##.#°")).format(closestSeries.second.getY(closestSeries.first)));
                            }
                            sunGraph.redraw();
                        }
                        // Every touch is consumed, so none passes on to views underneath.
                        return true;
                    }
                });
            } else if (graphType==GraphType.YEAR_SUNSET) {
                // Sunrise is drawn in orange and sunset in blue; sunset is added first, so sunrise
                // is drawn on top.
                LineAndPointFormatter sunriseFormat=new LineAndPointFormatter(Color.rgb(233, 131, 36),
                        null, null, null);
                LineAndPointFormatter sunsetFormat=new LineAndPointFormatter(Color.rgb(25, 70, 130),
                        null, null, null);

                sunGraph.clear();
                sunGraph.addSeries(sunsetSeries,sunsetFormat);
                sunGraph.addSeries(elevationSeries,sunriseFormat);
                sunGraph.setUserRangeOrigin(0);
                // The range is fixed to 0 to 24 hours of the day.
                sunGraph.setRangeBoundaries(0,24, BoundaryMode.FIXED);
                sunGraph.getDomainTitle().setText(MainActivity.this.getString(R.string.TagDayOfYear));
                sunGraph.getRangeTitle().setText(MainActivity.this.getString(R.string.TagTimeOfDay));

                sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        Number num = (Number) object;

                        return shortDateFormat.format(num,buffer,field);
                    }
                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });
                // Decimal hours become h:mm, so 6.75 is shown as "6:45"; the minutes are
                // truncated, not rounded.
                sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        double num = ((Number) object).doubleValue();

                        int hours=(int)num;
                        int minutes=(int)((num-hours)*60.0);
                        String output=hours+":"+(new DecimalFormat("00")).format(minutes);

                        return new StringBuffer(output);
                    }
                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });

                // Replaces the day graph's touch listener, so taps on the year graph set no
                // markers.
                sunGraph.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        //do nothing
                        return true;
                    }
                });
            } else {
                // Any other type leaves the plot without the final redraw.
                return;
            }
            sunGraph.redraw();
        }

        /**
         * The calculating note shown here is cleared in onPostExecute.
         */
        protected  void onPreExecute() {
            graphInfo.setText(R.string.GraphCalculating);
        }

    }

    /**
     * Computes the moon phase for each day of a year in the background and draws it on moonGraph,
     * with the same tap-to-inspect behaviour as the day elevation graph.
     */
    private class MoonGraphTask extends AsyncTask<GraphType,Integer,Integer> {
        SimpleXYSeries moonSeries;
        Number startTime, endTime;
        GraphType graphType;

        protected Integer doInBackground(GraphType... params) {
            graphType=params[0];

            GregorianCalendar newCalendar=(GregorianCalendar)calendar.clone();
            newCalendar.set(Calendar.DAY_OF_YEAR,0);

            Number[] dayValues=new Number[365];
            Number[] moonPhaseValues=new Number[365];

            startTime=newCalendar.getTime().getTime();

            // Each day stores epoch milliseconds and the phase magnitude as a percentage; the sign
            // is dropped, so waxing and waning days of equal phase plot at the same height.
            for (int i=0;i<365;i++) {
                MoonCalculator.MoonCoordinates moonPosition=MoonCalculator.getMoonCoordinates(newCalendar,position.latitude,position.longitude,100);

                dayValues[i]=newCalendar.getTime().getTime();
                moonPhaseValues[i]=Math.abs(moonPosition.phase)*100;

                newCalendar.add(Calendar.DAY_OF_YEAR,1);
            }
            endTime=newCalendar.getTime().getTime();

            moonSeries=new SimpleXYSeries(Arrays.asList(dayValues),Arrays.asList(moonPhaseValues),getString(R.string.TagMoonPhase));
            return null;
        }

        protected void onProgressUpdate(Integer... values) {    // called whenever the thread calls publish progress()
            // in this case, we just ignore it
        }

        /**
         * The series computed in the background is installed on moonGraph, and the plot is
         * configured on the UI thread.
         */
        protected void onPostExecute(Integer in) {       // called whenever thread is finished
            {
                moonGraphInfo.setText("");
                moonGraph.setDomainBoundaries(startTime,endTime, BoundaryMode.FIXED);
                moonGraph.getLegend().setDrawIconBackgroundEnabled(false);
                moonGraph.removeMarkers();
                moonGraph.getTitle().setVisible(false);
                moonGraph.getTitle().pack();

                LineAndPointFormatter phaseFormat=new LineAndPointFormatter(Color.rgb(0, 191, 255),
                        null, null, null);

                moonGraph.clear();
                moonGraph.addSeries(moonSeries,phaseFormat);
                moonGraph.setUserRangeOrigin(0);
                // The range is fixed to 0 to 100 percent.
                moonGraph.setRangeBoundaries(0,100, BoundaryMode.FIXED);
                moonGraph.getDomainTitle().setText(MainActivity.this.getString(R.string.TagDayOfYear));
                moonGraph.getRangeTitle().setText(MainActivity.this.getString(R.string.TagMoonPhase));

                moonGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        Number num = (Number) object;
                        return shortDateFormat.format(num,buffer,field);
                    }
                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });
                // Left labels truncate to a whole number and add a percent sign, so 49.9 shows as
                // "49%".
                moonGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new Format() {
                    @Override
                    public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                        int purePercent=((Number) object).intValue();
                        String output=(purePercent)+"%";

                        return new StringBuffer(output);
                    }
                    @Override
                    public Object parseObject(String string, ParsePosition position) {
                        return null;
                    }
                });

                // Uses the same closest-point rule as the day graph; the info line shows the
                // point's date and phase percentage.
                moonGraph.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
                            PointF touchPoint=new PointF(motionEvent.getX(),motionEvent.getY());
                            Pair<Integer, XYSeries> closestSeries=null;
                            if (moonGraph.containsPoint(touchPoint.x, touchPoint.y)) {
                                Number xVal = moonGraph.getXVal(touchPoint);
                                Number yVal = moonGraph.getYVal(touchPoint);

                                double minX=0;
                                double minY=0;

                                for(SeriesBundle seriesBundle : moonGraph.getRegistry().getSeriesAndFormatterList()){
                                    XYSeries series=(XYSeries) seriesBundle.getSeries();

                                    for(int i = 0; i < series.size(); i++) {
                                        Number thisX = series.getX(i);
                                        Number thisY = series.getY(i);
                                        if(thisX != null && thisY != null) {
                                            double diffX = Region.measure(xVal, thisX).doubleValue();
                                            double diffY = Region.measure(yVal, thisY).doubleValue();

                                            // check if the dataPoint is the closest to the touch point
                                            if(closestSeries == null) {
                                                closestSeries = new Pair<Integer, XYSeries>(i, series);
                                                minX = diffX;
                                                minY = diffY;
                                            } else if (diffX < minX) {
                                                closestSeries = new Pair<Integer, XYSeries>(i, series);
                                                minX = diffX;
                                                minY = diffY;
                                            } else if (diffX==minX) {
                                                if (diffY < minY && thisY.doubleValue() >= yVal.doubleValue()) {
                                                    closestSeries = new Pair<Integer, XYSeries>(i, series);
                                                    minX = diffX;
                                                    minY = diffY;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (closestSeries==null) {
                                moonGraphInfo.setText("");
                                moonGraph.removeMarkers();
                            } else {
                                moonGraph.removeMarkers();
                                moonGraph.addMarker(new YValueMarker(closestSeries.second.getY(closestSeries.first),""));
                                moonGraph.addMarker(new XValueMarker(closestSeries.second.getX(closestSeries.first),""));
                                moonGraphInfo.setText(shortDateFormat.format(closestSeries.second.getX(closestSeries.first))+" "+getString(R.string.TagMoonPhase)+": "+(new DecimalFormat("##'%'")).format(closestSeries.second.getY(closestSeries.first)));
                            }
                            moonGraph.redraw();
                        }
                        return true;
                    }
                });
            }
            moonGraph.redraw();
        }

        protected  void onPreExecute() {
            moonGraphInfo.setText(R.string.GraphCalculating);
        }

    }

    /**
     * Renders the day/night map for the calendar passed to execute, off the UI thread, and shows
     * the bitmap afterwards.
     */
    private class DayNightMapTask extends AsyncTask<GregorianCalendar,Integer,Integer> {
        Bitmap bitmap=null;
        protected Integer doInBackground(GregorianCalendar... params) {
            GregorianCalendar usedCalendar=params[0];
            // On OutOfMemoryError the task runs System.gc() and tries the render once more; a
            // second failure leaves bitmap null.
            try {
                bitmap=dayNightMap.render(usedCalendar);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError err) {
                System.gc();
                try {
                    bitmap=dayNightMap.render(usedCalendar);
                } catch (OutOfMemoryError err2) {
                    err2.printStackTrace();
                    showMessage("Out of Memory: Can't show Day/Night Map");
                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... values) {    // called whenever the thread calls publish progress()
            // in this case, we just ignore it
        }

        /**
         * A null bitmap keeps the previously shown map.
         */
        protected void onPostExecute(Integer in) {       // called whenever thread is finished
            if (bitmap!=null) {
                dayNightImage.setImageBitmap(bitmap);
            }
        }

        protected  void onPreExecute() {
        }

    }

    /**
     * Recalculates on every return to the screen, including returns from the map, camera and list
     * activities.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    /**
     * Position is saved only when it is set. On restore, a missing latitude or longitude reads
     * back as the 1080 marker, and a missing chosenDate reads back as -1.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("useCurrentTime",useCurrentTime);
        if (calendar !=null) {
            savedInstanceState.putLong("chosenDate", calendar.getTimeInMillis());
        }
        if (position !=null) {
            savedInstanceState.putDouble("longitude", position.longitude);
            savedInstanceState.putDouble("latitude", position.latitude);
        }
        savedInstanceState.putString("savedName", locationName);
        savedInstanceState.putString("useTimezone",timeZone.getID());
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The order matters: views are bound first, then the location client and default zone are set
     * up. Next, state comes from the bundle or, on a fresh start, from the saved file; then the
     * calendar and zone are set, and the screen is refreshed. sunGraph and moonGraph are bound
     * after refreshViews, which still works because the tasks' onPostExecute runs on the main
     * thread only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_older);
        textLocation=(TextView) findViewById(R.id.textLocation);
        textTime=(TextView) findViewById(R.id.textTime);
        textTimezone=(TextView) findViewById(R.id.textTimezone);
        graphInfo=(TextView) findViewById(R.id.graphInfo);
        moonGraphInfo=(TextView) findViewById(R.id.moongraphInfo);
        sunInfo=(TextView) findViewById(R.id.sunInfo);
        sunCard=(CardView) findViewById(R.id.output_card_sun);
        moonCard=(CardView) findViewById(R.id.output_card_moon);
        notSetInfo=(TextView)findViewById(R.id.notsetInfo);
        saveLocationButton=(Button)findViewById(R.id.button11);
        timezoneButton=(Button)findViewById(R.id.button17);
        dayNightImage=(ImageView) findViewById(R.id.daynightimage);
        dayNightMap=new DayNightMap(getApplicationContext());

        String useTimezone=null;

        // initialize location API and timezone
        locationRequest= LocationRequest.create();
        // Balanced-power updates at most once a second; the values are in milliseconds.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(1000);  //millisec
        locationRequest.setFastestInterval(1000);
        locationApi = LocationServices.FusedLocationApi;

        timeZone= TimeZone.getDefault();
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if (apiClient !=null) apiClient.connect();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // A recreated activity restores the flag, name, position and zone ID. Coordinates are
        // accepted only when both are below the 1080 marker.
        if (savedInstanceState != null) {
            System.out.println("savedInstanceState is true");
            useCurrentTime=savedInstanceState.getBoolean("useCurrentTime",true);
            locationName=savedInstanceState.getString("savedName");
            double longitude=savedInstanceState.getDouble("longitude",1080);
            double latitude=savedInstanceState.getDouble("latitude",1080);
            if (longitude<1080 && latitude<1080) {
                position=new LatLng(latitude,longitude);
            }

            useTimezone=savedInstanceState.getString("useTimezone");
        } else {
            System.out.println("savedInstanceState is false");
            // On a fresh start, loadSavedPosition may set timeZone before the calendar below is
            // built, so the clock time uses the loaded zone.
            loadSavedPosition();
        }
        // With useCurrentTime the calendar is now in the current zone. Otherwise the saved instant
        // is restored only when it is positive, and with no bundle the calendar is not set here.
        if (useCurrentTime) {
            calendar=new GregorianCalendar(timeZone);
        } else if (savedInstanceState!=null) {
            long savedTime=savedInstanceState.getLong("chosenDate",-1);
            if (savedTime>0) {
                calendar=new GregorianCalendar(timeZone);
                calendar.setTimeInMillis(savedTime);
            }
        }

        // Applying the zone also re-zones the formatters; with no saved ID, the current zone is
        // applied so the formatters still match it.
        if (useTimezone!=null) {
            TimeZone newZone=TimeZone.getTimeZone(useTimezone);
            applyTimeZone(newZone);
        } else if (timeZone !=null) {
            applyTimeZone(timeZone);
        }
        refreshViews();

        sunGraph=(XYPlot)findViewById(R.id.sunGraph);
        moonGraph=(XYPlot)findViewById(R.id.moonGraph);

        // Called last, after the views, location client and restored state are in place.
        LaunchHandler.onLaunch(this);
    }

    /**
     * Connects on each start, pairing with the disconnect in onStop.
     */
    @Override
    protected void onStart() {
        apiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Updates are removed before disconnecting, and only while connected, because both calls
        // need a live client.
        super.onStop();
        if (apiClient.isConnected()) {
            locationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
    }

    /**
     * Empty; the upgrade menu item calls it with a null view.
     */
    public void upgradeApp(View view) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.appbar, menu);
        return true;
    }

    /**
     * The day/night map's resources are released when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dayNightMap.release();
    }

    /**
     * Menu items that this switch handles return true. The web-page item breaks instead and so
     * falls through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_help:
                Intent myIntent=new Intent(this, HelpActivity.class);
                startActivity(myIntent);
                return true;
            case R.id.upgrade:
                upgradeApp(null);
                return true;
            case R.id.action_calibrate:
                Intent calibrateIntent=new Intent(this, CompassCalibrationActivity.class);
                startActivity(calibrateIntent);
                return true;
            case R.id.action_problem:
                // The problem dialog offers the help screen as its positive choice. Its negative
                // choice opens a chooser for composing a message through a mailto intent.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.ActionProblemMessage);

                builder.setPositiveButton(R.string.ActionProblemShowHelp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent=new Intent(MainActivity.this, HelpActivity.class);
                        startActivity(myIntent);
                    }
                });
                builder.setNegativeButton(R.string.ActionProblemWriteEmail, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto","support@mail.example", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sun Locator");
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

                return true;
            // Opens a web page in an external viewer and then breaks, so the call falls through to
            // super.onOptionsItemSelected.
            case R.id.facebook:
                Intent facebookIntent= new Intent(Intent.ACTION_VIEW, Uri.parse("https://page.example/n/?app"));
                startActivity(facebookIntent);
                break;
            // The market: scheme is tried first; when no app handles it, ActivityNotFoundException
            // switches to the web store page for the same package name.
            case R.id.rate:
                final String appName = this.getPackageName();
                try {
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName));
                    startActivity(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
