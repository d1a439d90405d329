/*
 * Tests the home screen's controls through MainScreen: restoring the last position and zone, the
 * one-time help start, the GPS fix after the permission is granted, typed coordinates, saving a
 * place to the list, the date, time and now buttons, and choosing a zone from the device or from
 * the picker. Dialogs are shown as DialogFragments and are found by tag once the main looper has
 * run. Results from other activities are fed back by hand.
 */
package com.tallenor.sunlocator.app.MainActivity2.ui.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.tallenor.sunlocator.app.HelpActivity.HelpActivity;
import com.tallenor.sunlocator.app.MainActivity2.TimezoneListActivity;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import static com.tallenor.sunlocator.app.MainActivity2.ui.home.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * A position line: label, latitude, longitude and zone, separated by semicolons.
     */
    private static final String ZURICH = "Zurich;47.3769;8.5417;Europe/Zurich";

    /**
     * Idles first so the fragment transaction that shows the dialog has committed; otherwise
     * findFragmentByTag returns null.
     */
    private static AlertDialog dialog(MainScreen screen, String tag) {
        MainScreen.idle();
        return (AlertDialog) ((DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void startRestoresTheLastPositionAndZoneAndOpensTheHelpOnce() throws Exception {
        MainScreen screen = new MainScreen(ZURICH);
        assertEquals("Zurich", screen.settings().getLabel());
        assertEquals(47.3769, screen.settings().getLatitude(), 1e-9);
        assertEquals("Europe/Zurich", screen.settings().getTimeZone().getID());
        assertEquals("Zurich", text(screen.home().getView(), R.id.textLocation));
        // The first start of the app opens the help screen.
        assertEquals(HelpActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());

        // A second start in the same test opens no help, so the first start's record survives
        // within the test.
        MainScreen again = new MainScreen(null);
        assertEquals(null, shadowOf(again.activity).getNextStartedActivity());
    }

    @Test
    public void aGpsFixSetsThePositionOnceThePermissionIsGranted() throws Exception {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location must be on in the shadow, or the GPS request would not reach the point of a
        // fix.
        shadowOf(locations).setLocationEnabled(true);
        MainScreen screen = new MainScreen(null);

        // The GPS button asks for fine location first.
        screen.home().getView().findViewById(R.id.buttonLocationGPS).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests, so the grant is set on the shadow and
        // the result callback is called directly.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.948);
        fix.setLongitude(7.4474);
        fix.setAltitude(540);
        fix.setAccuracy(8);
        shadowOf(locations).simulateLocation(fix);
        // Runs the posted location delivery before the settings are read.
        MainScreen.idle();

        assertTrue(screen.settings().isLocationSet());
        assertEquals(46.948, screen.settings().getLatitude(), 1e-9);
        assertEquals(540, screen.settings().getAltitude(), 1e-9);
    }

    @Test
    public void typedCoordinatesSetThePositionAndOutOfRangeOnesAreRefused() throws Exception {
        MainScreen screen = new MainScreen(null);
        // The first pair, latitude 89, is refused by the app. The second uses a decimal comma, and
        // "46,95" is read as 46.95.
        for (String[] typed : new String[][]{{"89", "8"}, {"46,95", "7.45"}}) {
            screen.home().getView().findViewById(R.id.buttonLocationCoordinates).performClick();
            AlertDialog coordinates = dialog(screen, "enterCoords");
            ((EditText) coordinates.findViewById(R.id.coordinatesLatitude)).setText(typed[0]);
            ((EditText) coordinates.findViewById(R.id.coordinatesLongitude)).setText(typed[1]);
            coordinates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreen.idle();
            // Only the refused pair is checked inside the loop; the accepted one is checked after
            // it.
            if (typed[0].equals("89")) {
                assertEquals(screen.activity.getString(R.string.CoordsDialogLatOutOfRange), screen.snackbar());
                assertFalse(screen.settings().isLocationSet());
            }
        }
        assertEquals(46.95, screen.settings().getLatitude(), 1e-9);
        assertEquals(7.45, screen.settings().getLongitude(), 1e-9);
        // Typed coordinates set no label.
        assertEquals("", screen.settings().getLabel());
    }

    @Test
    public void savingThePositionAppendsItToTheList() throws Exception {
        MainScreen screen = new MainScreen(ZURICH);
        File list = new File(screen.activity.getFilesDir(), "SunLocatorPositionList");
        // A saved list already exists, so saving must append to it.
        Files.write(list.toPath(), "Bern;46.948;7.4474\n".getBytes());

        screen.home().getView().findViewById(R.id.buttonLocationSave).performClick();
        AlertDialog save = dialog(screen, "locationSave");
        // The name field is the first child of the dialog's custom view, prefilled with the
        // current label.
        EditText name = (EditText) ((ViewGroup) save.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals("Zurich", name.getText().toString());
        name.setText("Home");
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();

        // The new line carries the typed name and the current coordinates but no zone, after the
        // existing Bern line. The label is renamed too.
        assertEquals("Bern;46.948;7.4474\nHome;47.3769;8.5417\n", new String(Files.readAllBytes(list.toPath())));
        assertEquals("Home", screen.settings().getLabel());
    }

    @Test
    public void dateTimeAndNowChangeTheShownTime() throws Exception {
        MainScreen screen = new MainScreen(ZURICH);
        screen.home().getView().findViewById(R.id.buttonTimeCalendar).performClick();
        DatePickerDialog date = (DatePickerDialog) dialog(screen, "datePicker");
        // Sets the picker before pressing OK, so the chosen date reaches the settings as 21 June
        // 2021.
        date.updateDate(2021, Calendar.JUNE, 21);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.home().getView().findViewById(R.id.buttonTimeClock).performClick();
        TimePickerDialog time = (TimePickerDialog) dialog(screen, "timePicker");
        time.updateTime(8, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();

        assertFalse(screen.settings().isCurrent());
        // Both pickers apply together: 21 June 2021 at 08:15, with the text possibly going on
        // after the minutes.
        assertTrue(text(screen.home().getView(), R.id.textTime), text(screen.home().getView(), R.id.textTime).startsWith("21-Jun-2021 08:15"));

        screen.home().getView().findViewById(R.id.buttonTimeCurrent).performClick();
        MainScreen.idle();
        assertTrue(screen.settings().isCurrent());
        // "Now" goes back to the current time, within one minute of slack.
        assertEquals(System.currentTimeMillis(), screen.settings().getCalendar().getTimeInMillis(), 60000);
    }

    @Test
    public void deviceAndListZonesChangeTheZone() throws Exception {
        // The device default is set before the screen starts, so the default button picks
        // Asia/Tokyo.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        MainScreen screen = new MainScreen(ZURICH);
        screen.home().getView().findViewById(R.id.buttonTimezoneDefault).performClick();
        assertEquals("Asia/Tokyo", screen.settings().getTimeZone().getID());

        screen.home().getView().findViewById(R.id.buttonTimezoneList).performClick();
        Intent list = shadowOf(screen.activity).getNextStartedActivity();
        // Skips earlier starts, such as the help screen, until the picker's intent is found.
        while (!list.getComponent().getClassName().equals(TimezoneListActivity.class.getName()))
            list = shadowOf(screen.activity).getNextStartedActivity();
        // Delivers the picker's result as if the picker had finished with New York.
        shadowOf(screen.activity).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("timezone-name", "America/New_York"));
        MainScreen.idle();
        assertEquals("America/New_York", screen.settings().getTimeZone().getID());
        // The shown name is the zone's display name, which begins with "Eastern".
        assertTrue(text(screen.home().getView(), R.id.textTimezone).startsWith("Eastern"));
    }
}
