/*
 * Main screen of the app: a navigation drawer around a nav-host fragment, backed by a
 * SettingsViewModel whose SolarSettings holds the chosen location, date and time zone. Each time
 * the location or time zone changes, the observer writes the position to a private file. onCreate
 * restores state in a fixed order: the saved instance state first, and the file only if the view
 * model still has no location. Drawer items and fragments open the map, terrain, camera and
 * day/night views. Each gets the current date, coordinates, altitude and sky-object name as intent
 * extras. Coordinates typed into CoordinatesDialog are range-checked before they reach the view
 * model.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.tallenor.sunlocator.app.CameraActivity.CameraActivity;
import com.tallenor.sunlocator.app.CompassCalibrationActivity.CompassCalibrationActivity;
import com.tallenor.sunlocator.app.DayNightActivity.DayNightActivity;
import com.tallenor.sunlocator.app.HelpActivity.HelpActivity;
import com.tallenor.sunlocator.app.MainActivity.LaunchHandler;
import com.tallenor.sunlocator.app.MapActivity.MapsActivity;
import com.tallenor.sunlocator.app.SettingsViewModel;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.app.SunTopo.TopoActivity;
import com.tallenor.sunlocator.pro.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives the typed coordinates through CoordinatesDialog.Listener and opens the secondary views
 * on behalf of its fragments.
 */
public class MainActivity2 extends AppCompatActivity implements CoordinatesDialog.Listener {

    /**
     * Kept so that onSupportNavigateUp can use the same top-level destination and drawer.
     */
    private AppBarConfiguration appBarConfiguration;
    private SettingsViewModel viewModel;
    NavigationView navigationView;
    /**
     * The last position written to the file. onSunDataChanged compares new data against these
     * three fields to skip date-only changes.
     */
    double latitude = 0;
    double longitude = 0;
    String timeZoneId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);
        // The observer is tied to this activity's lifecycle, so changes are delivered only while
        // it is at least started.
        viewModel.getSettingsData().observe(this, sunData -> {
            onSunDataChanged(sunData);
            });

        setContentView(R.layout.activity_main2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);


        // Don't apply the color filter to the menu items
        navigationView.setItemIconTintList(null);

        // Attach an OnClickListener to the Facebook icon in the navigation footer
        navigationView.findViewById(R.id.footer_facebook).setOnClickListener(this::openFacebook);

        // Attach an OnClickListener to the Instagram icon in the navigation footer
        navigationView.findViewById(R.id.footer_insta).setOnClickListener(this::openInstagram);

        // nav_home is the top level destination.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home)
                .setOpenableLayout(drawer)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // This replaces the listener installed by setupWithNavController, so destination
        // navigation is done by hand at the end. Returning true marks the tapped item as selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_problems:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.ActionProblemMessage);
                    builder.setPositiveButton(R.string.ActionProblemShowHelp, (dialog, which) -> showHelp(dialog, which));
                    builder.setNegativeButton(R.string.ActionProblemWriteEmail, (dialog, which) -> sendEmail(dialog, which));
                    builder.create().show();
                    break;
                case R.id.nav_share: shareApp(); break;
                case R.id.nav_upgrade: upgrade(); break;
                case R.id.nav_ratesunlocator:
                    final String appPackageName = getPackageName();

                    try {
                        // The store scheme opens the store app. When no app handles it, the catch
                        // opens the same listing through a web URL instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    break;
                case R.id.nav_mapview:
                    // The map, terrain and camera items first check that a location is set, and
                    // show a prompt to choose one if it is not.
                    if (viewModel.getSettingsData().getValue().isLocationSet()) {
                        openMapsView(SolarSettings.CelestialBody.Sun);
                    } else  {
                        showMessage(getString(R.string.MainSetLocation));
                    }
                    break;
                case R.id.nav_terrainview:
                    if (viewModel.getSettingsData().getValue().isLocationSet()) {
                        openTopoView(SolarSettings.CelestialBody.Sun);
                    } else  {
                        showMessage(getString(R.string.MainSetLocation));
                    }
                    break;
                case R.id.nav_cameraview:
                    if (viewModel.getSettingsData().getValue().isLocationSet()) {
                        openCameraView(SolarSettings.CelestialBody.Sun);
                    } else  {
                        showMessage(getString(R.string.MainSetLocation));
                    }
                    break;
                case R.id.nav_compasscalibration:
                    Intent compassCalibrationActivity = new Intent(this, CompassCalibrationActivity.class);
                    startActivity(compassCalibrationActivity);
                    break;
                case R.id.nav_daynightview: openDayNightView(); break;
                case R.id.nav_help:
                    Intent helpActivity = new Intent(this, HelpActivity.class);
                    startActivity(helpActivity);
                    break;
            }
            // This runs for every item, including those handled above. Items with no matching
            // destination are left to the switch alone.
            NavigationUI.onNavDestinationSelected(item, navController);
            drawer.closeDrawer(Gravity.START);
            return true;
        });

        boolean initialized = false;
        // A new view model has no location, which happens after the process is recreated. After a
        // plain configuration change the view model still holds its location and this branch is
        // skipped.
        if (savedInstanceState != null && !(viewModel.getSettingsData().getValue().isLocationSet())) {
            // Restore value from savedInstanceState
            System.out.println("savedInstanceState found");
            // Initialize the time zone with current time zone
            TimeZone timeZone = viewModel.getSettingsData().getValue().getTimeZone();
            // and if stored again override with the stored one
            String tz = savedInstanceState.getString("useTimezone");
            if (tz != null) timeZone = TimeZone.getTimeZone(tz);

            // Initialize date with current time
            // and if stored again replace with last stored time
            boolean current = savedInstanceState.getBoolean("useCurrentTime", true);
            if (!current) {
                long dateInMillis = savedInstanceState.getLong("chosenDate", -1);
                // The default of -1, or any value up to 0, falls back to the current time.
                if (dateInMillis > 0) {
                    GregorianCalendar gc = new GregorianCalendar(timeZone);
                    gc.setTimeInMillis(dateInMillis);
                    viewModel.setDate(gc);
                } else {
                    viewModel.setCurrentTime();
                }
            } else {
                viewModel.setCurrentTime();
            }
            // The time zone is applied after the date; a date restored above was built in this
            // same zone.
            viewModel.setTimeZone(timeZone);

            // Initialize the position from savedInstanceState
            // or else from the last position stored in the position file
            String label = savedInstanceState.getString("savedName");
            // 1080 lies outside any valid coordinate and marks a missing value.
            // onSaveInstanceState omits both keys when no location was set, so both read 1080 here
            // and the file is used instead.
            double valueLong = savedInstanceState.getDouble("longitude", 1080);
            double valueLat = savedInstanceState.getDouble("latitude", 1080);
            if ((valueLong < 1080) && (valueLat < 1080)) {
                if (label != null && !label.isEmpty()) {
                    viewModel.setLocationWithLabel(valueLat, valueLong, label);
                } else {
                    viewModel.setLocation(valueLat, valueLong);
                }
            } else {
                restoreLastPosition();
            }
            initialized = true;
        }

        // A fresh launch, or a bundle skipped because a location already exists. The file is read
        // only if the location is still unset.
        if (!initialized) {
            // Initialize from last saved position in case when no location is initialized yet
            // no matter if new run or if re-started from memory
            if (!viewModel.getSettingsData().getValue().isLocationSet()) {
                restoreLastPosition();
            }
        }


        getSupportActionBar().setTitle(getString(R.string.app_name));
        LaunchHandler.onLaunch(this);
    }


    private void onSunDataChanged(SolarSettings sunData) {
        // track position change, ignore when only date has changed
        if ((latitude != sunData.getLatitude()) || (longitude != sunData.getLongitude()) || !sunData.getTimeZone().getID().equals(timeZoneId)) {
            latitude = sunData.getLatitude();
            longitude = sunData.getLongitude();
            timeZoneId = sunData.getTimeZone().getID();
            saveCurrentPosition();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Hands on the answers to requests that fragments made.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 is the one openCameraView requests with. A grant retries the camera view; a
        // denial does nothing here.
        switch (requestCode) {
            case 2: { // Camera view
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    openCameraView(SolarSettings.CelestialBody.Sun);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        System.out.println("SavedInstanceState: save it now");
        final SolarSettings sunData = viewModel.getSettingsData().getValue();
        savedInstanceState.putBoolean("useCurrentTime", sunData.isCurrent());
        savedInstanceState.putLong("chosenDate", sunData.getCalendar().getTimeInMillis());
        // Coordinates are stored only when a location is set. Their absence is what the 1080
        // default in onCreate detects.
        if (sunData.isLocationSet()) {
            savedInstanceState.putDouble("longitude", sunData.getLongitude());
            savedInstanceState.putDouble("latitude", sunData.getLatitude());
        }
        savedInstanceState.putString("savedName", sunData.getLabel());
        savedInstanceState.putString("useTimezone", sunData.getTimeZone().getID());
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The nav controller handles Up first; only if it cannot go back does the default Up
        // behaviour apply.
        return NavigationUI.navigateUp(Navigation.findNavController(this, R.id.nav_host_fragment), appBarConfiguration) || super.onSupportNavigateUp();
    }


    /**
     * Map, terrain and camera views all get the same five extras. The sky object is passed as the
     * enum's string form.
     */
    public void openTopoView(SolarSettings.CelestialBody body) {
        if (!viewModel.getSettingsData().getValue().isLocationSet()) {
            showMessage(getString(R.string.LocationNoLocationChosen));
            return;
        }

        try {
            Intent intent = new Intent(MainActivity2.this, TopoActivity.class);
            intent.putExtra("date", viewModel.getSettingsData().getValue().getCalendar());
            intent.putExtra("latitude", viewModel.getSettingsData().getValue().getLatitude());
            intent.putExtra("longitude", viewModel.getSettingsData().getValue().getLongitude());
            intent.putExtra("altitude", viewModel.getSettingsData().getValue().getAltitude());
            intent.putExtra("skyObject", body.toString());
            startActivity(intent);
        } catch (Exception ex) {
            showMessage(getString(R.string.TopoViewCantOpen));
        }
    }

    public void openCameraView(SolarSettings.CelestialBody body) {
        if (!viewModel.getSettingsData().getValue().isLocationSet()) { showMessage(getString(R.string.LocationNoLocationChosen)); return; }

        // Check if we have permission to access the camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera opens only after permission is granted, through
            // onRequestPermissionsResult with code 2.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2); // triggers the callback onRequestPermissionsResult()
            return;
        }

        try {
            Intent intent = new Intent(MainActivity2.this, CameraActivity.class);
            intent.putExtra("date", viewModel.getSettingsData().getValue().getCalendar());
            intent.putExtra("latitude", viewModel.getSettingsData().getValue().getLatitude());
            intent.putExtra("longitude", viewModel.getSettingsData().getValue().getLongitude());
            intent.putExtra("altitude", viewModel.getSettingsData().getValue().getAltitude());
            intent.putExtra("skyObject", body.toString());
            startActivity(intent);
        } catch (Exception ex) {
            showMessage(getString(R.string.CameraViewCantOpen));
        }
    }

    public void openMapsView(SolarSettings.CelestialBody body) {
        if (!viewModel.getSettingsData().getValue().isLocationSet()) {
            showMessage(getString(R.string.LocationNoLocationChosen));
            return;
        }

        try {
            Intent intent = new Intent(MainActivity2.this, MapsActivity.class);
            intent.putExtra("date", viewModel.getSettingsData().getValue().getCalendar());
            intent.putExtra("latitude", viewModel.getSettingsData().getValue().getLatitude());
            intent.putExtra("longitude", viewModel.getSettingsData().getValue().getLongitude());
            intent.putExtra("altitude", viewModel.getSettingsData().getValue().getAltitude());
            intent.putExtra("skyObject", body.toString());
            startActivity(intent);
        } catch (Exception ex) {
            showMessage(getString(R.string.MapViewCantOpen));
            System.err.println(ex.toString());
        }
    }

    /**
     * Unlike the other views, this one opens without checking that a location is set.
     */
    public void openDayNightView() {
        Intent intent = new Intent(MainActivity2.this, DayNightActivity.class);
        intent.putExtra("date", viewModel.getSettingsData().getValue().getCalendar());
        intent.putExtra("latitude", viewModel.getSettingsData().getValue().getLatitude());
        intent.putExtra("longitude", viewModel.getSettingsData().getValue().getLongitude());
        intent.putExtra("altitude", viewModel.getSettingsData().getValue().getAltitude());
        intent.putExtra("skyObject","Sun");
        try {
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();

            try {
                startActivity(intent);

            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                showMessage("Out of Memory; can't open Day/Night view");
            }
        }
    }

    public void showMessage(String message) {
        Snackbar.make(findViewById(R.id.drawer_layout), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Sends a plain-text message with a store link carrying a referrer parameter through the
     * system chooser. Any exception is ignored.
     */
    private void shareApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String sAux = getString(R.string.ShareApp) + "\n" +
                    "https://play.google.com/store/apps/details?id=com.example.app" +
                    "&referrer=utm_source%3DshareLink" + "\n";
            sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.TagShare)));
        } catch(Exception e) {
        }
    }

    private void showHelp(DialogInterface dialog, int id) {
        Intent helpActivity = new Intent(this, HelpActivity.class);
        startActivity(helpActivity);
    }

    private void sendEmail(DialogInterface dialog, int id) {
        // The mailto URI sets the recipient, and the subject is prefilled; the chooser lets the
        // user pick a mail app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Sun Locator");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    /** opens an URL, which in this case is the URL to the SunLocator facebook page */
    private void openFacebook(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.facebook.com/n/?exampleapp")));
    }

    /** opens an URL, which in this case is the URL to the SunLocator instagram page */
    private void openInstagram(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.instagram.com/example.app/")));
    }

    public void upgrade() {
        // Intentionally empty
    }

    @Override
    public void onCoordinatesEntered(boolean ok, double latitude, double longitude) {
        // When the dialog was cancelled, the location is left unchanged.
        if (!ok) return;

        // Check for value out of range and don't accept them
        if (Math.abs(longitude) > 180.0) {
            showMessage(getString(R.string.CoordsDialogLongOutOfRange));
            return;
        }

        if (Math.abs(latitude) > 88.0) {
            showMessage(getString(R.string.CoordsDialogLatOutOfRange));
            return;
        }
        viewModel.setLocation(latitude, longitude);
    }

    /**
     * The file holds a single line "label;lat;long;tzid". With an empty label, latitude 47.123456,
     * longitude -8.5 and zone Europe/Zurich it reads ";47.1235;-8.5;Europe/Zurich".
     */
    private void saveCurrentPosition() {
        final SolarSettings sunData = viewModel.getSettingsData().getValue();
        // The US locale always writes a dot as the decimal separator, matching the US-locale parse
        // in restoreLastPosition.
        NumberFormat nf = DecimalFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(4);
        // the file is overwritten with the current position only
        String data = (sunData.getLabel().isEmpty() ? "" : sunData.getLabel())
                + ";" + nf.format(sunData.getLatitude()) + ";" + nf.format(sunData.getLongitude()) + ";" + sunData.getTimeZone().getID() + '\n';
        // MODE_PRIVATE replaces the file's contents on each write. Write errors are ignored,
        // leaving the earlier content or no file.
        try (FileOutputStream fos = openFileOutput("SunLocatorCurrentPositionList", Context.MODE_PRIVATE)) {
            fos.write(data.getBytes());
        } catch (IOException e) {
        }

    }

    /**
     * Reads the file written by saveCurrentPosition. A missing file or read error leaves the view
     * model unchanged.
     */
    private void restoreLastPosition() {
        String line; // read line
        String[] entries; // split line (label latitude longitude timezone)
        try {
            FileInputStream fis = openFileInput("SunLocatorCurrentPositionList");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            // Each valid line is applied in turn, so with several lines the last valid one wins.
            while ((line = bufferedReader.readLine()) != null) {
                entries = line.split(";"); // split entries with separator ';'
                // split keeps the leading empty field, so ";47.1235;-8.5;Europe/Zurich" gives four
                // entries. A label containing ';' would give more, and that line is skipped.
                if (entries.length == 4) {
                    try {
                        String label = entries[0].trim();
                        NumberFormat nf = DecimalFormat.getInstance(Locale.US);
                        double latitude = nf.parse(entries[1]).doubleValue();
                        double longitude  = nf.parse(entries[2]).doubleValue();
                        // TimeZone.getTimeZone returns GMT for an unrecognized ID rather than
                        // failing.
                        TimeZone timezone = TimeZone.getTimeZone(entries[3]);
                        // An empty stored label is shown as the localized last-used-location text.
                        if (label.isEmpty()) label = getString(R.string.MainLastUsedLocation);
                        // A coordinate at or above the 1080 sentinel resets the view model instead
                        // of setting a location. The time zone is still applied afterwards.
                        if ((latitude >= 1080) || (longitude >= 1080)) {
                            viewModel.reset();
                        } else {
                            viewModel.setLocationWithLabel(latitude, longitude, label);
                        }
                        viewModel.setTimeZone(timezone);
                    } catch (ParseException exe1) {
                        // ignore. go to next line
                    } catch (NumberFormatException exe2) {
                        // ignore. go to next line
                    }
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
        }

    }
}
