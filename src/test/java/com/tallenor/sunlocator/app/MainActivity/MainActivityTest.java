/*
 * Exercises the earlier main screen under Robolectric. It covers restoring the position from the
 * private file, choosing date and time with pickers, and setting the position by GPS, map, saved
 * list and typed coordinates. It also covers saving the position, taking the time zone from the
 * device, a list and a server, and launching the other screens. Every test goes through start,
 * which writes the position line before the activity is built; answers from other activities are
 * fed back with receiveResult on intents found by started. Background work is awaited by polling
 * with MainScreen.idle, and messages are read back from the snackbar.
 */
package com.tallenor.sunlocator.app.MainActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallenor.sunlocator.ReplacementServer;
import com.tallenor.sunlocator.app.CameraActivity.CameraActivity;
import com.tallenor.sunlocator.app.CompassCalibrationActivity.CompassCalibrationActivity;
import com.tallenor.sunlocator.app.DayNightActivity.DayNightActivity;
import com.tallenor.sunlocator.app.MainActivity2.ChooseFromMapActivity;
import com.tallenor.sunlocator.app.MainActivity2.PositionListActivity;
import com.tallenor.sunlocator.app.MainActivity2.TimezoneListActivity;
import com.tallenor.sunlocator.app.MainActivity2.ui.home.MainScreen;
import com.tallenor.sunlocator.app.MapActivity.MapsActivity;
import com.tallenor.sunlocator.app.SunTopo.TopoActivity;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Consumer;
import java.util.TimeZone;

import astro.JulianDate;
import astro.MoonCalculator;
import astro.SunTimes;

import static com.tallenor.sunlocator.app.MainActivity2.ui.home.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Zurich coordinates, matching the position line that the tests restore.
     */
    private static final double LAT = 47.3769, LON = 8.5417;

    /** Starts the earlier main screen with this line in the private position file. */
    private static MainActivity start(String positionLine) throws Exception {
        // The line has the name;latitude;longitude;zone layout; mode 0 replaces any file left by
        // an earlier test.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("SunLocatorCurrentPositionList", 0)) {
            out.write((positionLine + "\n").getBytes());
        }
        // Clears the material library's static SnackbarManager, so snackbar state left by an
        // earlier test does not carry into this one.
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets work posted during creation run before the test acts.
        MainScreen.idle();
        return activity;
    }

    private static String snackbar(MainActivity activity) throws ReflectiveOperationException {
        return MainScreen.snackbar(activity.findViewById(android.R.id.content));
    }

    private static android.app.Dialog dialog(Activity activity, String tag) {
        // A DialogFragment that was just shown is only found by tag once its pending transaction
        // has run.
        activity.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static Intent started(MainActivity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Skips intents started for other activities and fails if none of the wanted type was
        // started.
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName()))
            intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(type.getName(), intent);
        return intent;
    }

    /** Zurich on 2021-06-21 08:15 local time, set with the date and time pickers. */
    private static MainActivity zurichOnMidsummerMorning() throws Exception {
        MainActivity activity = start("Zurich;47.3769;8.5417;Europe/Zurich");
        pickMidsummerMorning(activity, activity::setDate, activity::setTime);
        return activity;
    }

    /**
     * Picks 2021-06-21 08:15 with a main screen's date and time pickers, then waits for the graphs
     * and the day/night picture that are drawn in the background.
     */
    public static void pickMidsummerMorning(Activity activity, Consumer<View> setDate, Consumer<View> setTime) throws Exception {
        // The handlers take the clicked view; null is passed because no real click happens.
        setDate.accept(null);
        DatePickerDialog date = (DatePickerDialog) dialog(activity, "datePicker");
        date.updateDate(2021, Calendar.JUNE, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        setTime.accept(null);
        TimePickerDialog time = (TimePickerDialog) dialog(activity, "timePicker");
        time.updateTime(8, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits at most 400 × 25 ms = 10 s until the day/night picture has a drawable and
        // graphInfo is empty, idling the main thread each round so background results are
        // delivered.
        for (int i = 0; i < 400 && (((ImageView) activity.findViewById(R.id.daynightimage)).getDrawable() == null
                || ((TextView) activity.findViewById(R.id.graphInfo)).length() > 0); i++) {
            Thread.sleep(25);
            MainScreen.idle();
        }
    }

    @Test
    public void showsTheSunAndMoonCardsForTheRestoredPositionAndTheChosenTime() throws Exception {
        MainActivity activity = zurichOnMidsummerMorning();
        // The restored name heads the location text, and the coordinates are shown to four
        // decimals.
        assertEquals("Zurich\nLat: 47.3769\nLon: 8.5417", text(activity.findViewById(android.R.id.content), R.id.textLocation));
        assertEquals("21-Jun-2021 08:15", text(activity.findViewById(android.R.id.content), R.id.textTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_card_sun).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.output_card_moon).getVisibility());

        GregorianCalendar morning = activity.calendar;
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        hours.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        // The expected sunrise is recomputed with the same calculator for the activity's own
        // calendar and formatted in Zurich time, so this tests the display rather than the
        // astronomy.
        GregorianCalendar[] riseSet = SunTimes.getRiseSetTimes(morning, LAT, LON, JulianDate.fromCalendar(morning));
        assertTrue(text(activity.findViewById(android.R.id.content), R.id.sunrise),
                text(activity.findViewById(android.R.id.content), R.id.sunrise).startsWith(hours.format(riseSet[0].getTime()) + " [Azi: "));
        // Only the prefix is checked, so any day length whose text begins with "15h 5" passes.
        assertTrue(text(activity.findViewById(android.R.id.content), R.id.summerSolstice).contains("Day length: 15h 5"));

        // Expected moon values use the same calculator and calendar, so the card must show the
        // altitude to one decimal and the phase as a whole percentage.
        MoonCalculator.MoonCoordinates moon = MoonCalculator.getMoonCoordinates(morning, LAT, LON, 100);
        assertEquals(String.format("%.1f°", moon.altitude), text(activity.findViewById(android.R.id.content), R.id.moonEle));
        assertEquals(String.format("%.0f%% (waxing)", 100 * moon.phase), text(activity.findViewById(android.R.id.content), R.id.moonPhase));
        // An empty graphInfo is what pickMidsummerMorning waited for.
        assertEquals("", text(activity.findViewById(android.R.id.content), R.id.graphInfo));
        assertNotNull(((ImageView) activity.findViewById(R.id.daynightimage)).getDrawable());
    }

    @Test
    public void aGpsFixComesThroughTheOldLocationApiOnceThePermissionIsGranted() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.948);
        fix.setLongitude(7.4474);
        fix.setAltitude(540);
        // The provider is enabled and the fix is in place before the activity starts, so the GPS
        // request finds it.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).simulateLocation(fix);
        MainActivity activity = start("Zurich;47.3769;8.5417;Europe/Zurich");

        // This first call only asks for fine location; the fix is used after the grant below.
        activity.getLocationGPS(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer a permission request by itself, so the result is delivered
        // by hand with the request code the activity used.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // A GPS position has no name, so the location text starts with the latitude line.
        assertEquals("Lat: 46.9480\nLon: 7.4474", text(activity.findViewById(android.R.id.content), R.id.textLocation));
        // The altitude is taken from the fix.
        assertEquals(540, activity.altitude, 1e-9);
    }

    @Test
    public void theMapChooserTheSavedListAndTypedCoordinatesSetThePosition() throws Exception {
        MainActivity activity = start("Zurich;47.3769;8.5417;Europe/Zurich");
        activity.getLocationMap(null);
        // The chooser is opened centred on the current latitude.
        Intent chooser = started(activity, ChooseFromMapActivity.class);
        assertEquals(LAT, chooser.getDoubleExtra("latitude", 0), 1e-9);
        // The chooser answers with name, lat and long extras.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("name", "Bern").putExtra("lat", 46.948).putExtra("long", 7.4474));
        assertEquals("Position: Bern", snackbar(activity));
        assertEquals("Bern\nLat: 46.9480\nLon: 7.4474", text(activity.findViewById(android.R.id.content), R.id.textLocation));

        activity.getLocationStorage(null);
        // A cancelled list choice reports that no location was chosen.
        shadowOf(activity).receiveResult(started(activity, PositionListActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.LocationNoLocationChosen), snackbar(activity));

        // Latitude 89 is rejected with the out-of-range message; the second pair is accepted.
        for (String[] typed : new String[][]{{"89", "8"}, {"-33.87", "151.21"}}) {
            activity.getLocationCoords(null);
            MainScreen.idle();
            // This dialog is an androidx fragment found through the support fragment manager,
            // unlike the framework date and time pickers.
            AlertDialog coordinates = (AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("enterCoords")).getDialog();
            ((EditText) coordinates.findViewById(R.id.coordinatesLatitude)).setText(typed[0]);
            ((EditText) coordinates.findViewById(R.id.coordinatesLongitude)).setText(typed[1]);
            coordinates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreen.idle();
            if (typed[0].equals("89"))
                assertEquals(activity.getString(R.string.CoordsDialogLatOutOfRange), snackbar(activity));
        }
        assertEquals("Lat: -33.8700\nLon: 151.2100", text(activity.findViewById(android.R.id.content), R.id.textLocation));
        // Typed coordinates carry no name and keep the zone from the restored line; the current
        // position file is rewritten to hold only the new line.
        assertEquals(";-33.87;151.21;Europe/Zurich\n", new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "SunLocatorCurrentPositionList").toPath())));
    }

    @Test
    public void savingThePositionAppendsItToTheList() throws Exception {
        MainActivity activity = start("Zurich;47.3769;8.5417;Europe/Zurich");
        File list = new File(activity.getFilesDir(), "SunLocatorPositionList");
        // Seeds the saved list, so the test can see that the new entry is appended and does not
        // replace it.
        Files.write(list.toPath(), "Bern;46.948;7.4474\n".getBytes());

        activity.findViewById(R.id.button11).performClick();
        AlertDialog save = (AlertDialog) dialog(activity, "locationSave");
        // The dialog's custom view holds the name field, which is prefilled with the current
        // position's name.
        EditText name = (EditText) ((android.view.ViewGroup) save.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("Zurich", name.getText().toString());
        // The name contains the field separator and a line break; the expected file shows both
        // removed and one space left, so each entry stays one line of three fields.
        name.setText("Home;\nGarden");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();

        // A saved entry has no zone field, unlike the current position file.
        assertEquals("Bern;46.948;7.4474\nHome Garden;47.3769;8.5417\n", new String(Files.readAllBytes(list.toPath())));
        assertEquals(activity.getString(R.string.LocationSavingLocationSaved), snackbar(activity));
    }

    @Test
    public void theZoneComesFromTheDeviceTheListAndTheServer() throws Exception {
        // A device zone unlike the one in the position line tells the two sources apart.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        MainActivity activity = start("Zurich;47.3769;8.5417;Asia/Tokyo");
        // Takes the zone from the device default.
        activity.setTimezoneDefault(null);
        assertEquals("America/Chicago", activity.timeZone.getID());

        activity.setTimezoneList(null);
        // The list returns its choice in the timezone-name extra.
        shadowOf(activity).receiveResult(started(activity, TimezoneListActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("timezone-name", "Asia/Tokyo"));
        assertEquals("Asia/Tokyo", activity.timeZone.getID());

        // ReplacementServer is registered under the app setting that the zone lookup reads;
        // try-with-resources closes it once the wait ends.
        try (ReplacementServer server = new ReplacementServer("TimezoneServer")) {
            server.setAsAppSetting("com.google.android.timezone.SERVER");
            activity.findViewById(R.id.button17).performClick();
            // The progress bar is shown while the lookup runs.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarTimezone).getVisibility());
            // Polls at most 300 × 50 ms = 15 s until the zone changes from Asia/Tokyo.
            for (int i = 0; i < 300 && activity.timeZone.getID().equals("Asia/Tokyo"); i++) {
                Thread.sleep(50);
                MainScreen.idle();
            }
        }
        // The zone found by the lookup is applied, the bar is hidden, and the snackbar names the
        // zone.
        assertEquals("Europe/Zurich", activity.timeZone.getID());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarTimezone).getVisibility());
        assertEquals("Time zone: " + TimeZone.getTimeZone("Europe/Zurich").getDisplayName(), snackbar(activity));
    }

    @Test
    public void theViewButtonsAndTheMenuOpenTheirScreens() throws Exception {
        MainActivity activity = zurichOnMidsummerMorning();
        // Granted beforehand, so the camera button starts its activity instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<String> screens = new ArrayList<>();
        // Only touchables tagged "Moon" are clicked; each must start its screen with the Moon as
        // the sky object and the activity's calendar, in the order Maps, Camera, Topo.
        for (View button : activity.findViewById(R.id.output_card_moon).getTouchables())
            if ("Moon".equals(button.getTag())) {
                button.performClick();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals("Moon", intent.getStringExtra("skyObject"));
                assertEquals(activity.calendar, intent.getSerializableExtra("date"));
                screens.add(intent.getComponent().getClassName());
            }
        assertEquals(Arrays.asList(MapsActivity.class.getName(), CameraActivity.class.getName(), TopoActivity.class.getName()), screens);
        // The day/night picture opens the day/night screen for the Sun.
        activity.findViewById(R.id.daynightimage).performClick();
        assertEquals("Sun", started(activity, DayNightActivity.class).getStringExtra("skyObject"));

        // Menu handling is called directly with a fake item instead of opening the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_calibrate));
        started(activity, CompassCalibrationActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.facebook));
        // The other menu item starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
