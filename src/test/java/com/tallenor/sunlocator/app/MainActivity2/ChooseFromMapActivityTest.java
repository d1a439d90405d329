/*
 * Tests the map position chooser, which opens centred on its latitude and longitude extras.
 * okClicked returns RESULT_OK with name, lat and long extras taken from the map centre, from a
 * place found through the search fragment's Geocoder, or from a GPS fix that recentres the map.
 * The map is read through the private mapController field, and the main looper is idled after each
 * step so map and location callbacks run before anything is checked.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.SearchView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseFromMapActivityTest {

    private static ChooseFromMapActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseFromMapActivity.class)
                .putExtra("latitude", 47.37).putExtra("longitude", 8.54);
        ChooseFromMapActivity activity = Robolectric.buildActivity(ChooseFromMapActivity.class, intent).setup().get();
        // Idling lets posted callbacks run before the map is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }


    @Test
    public void returnsTheCoordinatesOfTheMapCentre() {
        ChooseFromMapActivity activity = launch();
        // The private field is read by reflection; its camera starts at the latitude extra.
        GoogleMap map = ReflectionHelpers.getField(activity, "mapController");
        assertEquals(47.37, map.getCameraPosition().target.latitude, 1e-9);

        // Moving the camera acts as a pan by the user; with no search made, the returned name is
        // empty.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(46.95, 7.45)));
        activity.okClicked(null);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", result.getStringExtra("name"));
        assertEquals(46.95, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(7.45, result.getDoubleExtra("long", 0), 1e-9);
    }

    @Test
    public void returnsTheNameAndCoordinatesOfASearchedPlace() {
        ChooseFromMapActivity activity = launch();
        // The search fragment's private geocoder is given a fixed answer, so the query resolves to
        // Bern.
        Object search = activity.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        Address bern = new Address(Locale.ENGLISH);
        bern.setFeatureName("Bern");
        bern.setLatitude(46.948);
        bern.setLongitude(7.4474);
        shadowOf((Geocoder) ReflectionHelpers.getField(search, "geocoder")).setFromLocation(Collections.singletonList(bern));

        ((SearchView) ((androidx.fragment.app.Fragment) search).requireView()).setQuery("Bern", true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.okClicked(null);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Bern", result.getStringExtra("name"));
        assertEquals(46.948, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(7.4474, result.getDoubleExtra("long", 0), 1e-9);
    }

    private static void gpsFix(ChooseFromMapActivity activity) {
        // Fine location is granted and the provider enabled before the button is pressed, so the
        // button can ask for updates directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        activity.gpsButton(null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.1789);
        fix.setLongitude(-1.8262);
        fix.setAccuracy(5);
        // The fix is sent after the button press, and idling delivers it on the main thread.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGpsFixRecentresTheMap() {
        ChooseFromMapActivity activity = launch();
        gpsFix(activity);

        GoogleMap map = ReflectionHelpers.getField(activity, "mapController");
        assertEquals(51.1789, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-1.8262, map.getCameraPosition().target.longitude, 1e-9);

        // a fix that comes before the map is laid out centres the map once it is ready
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseFromMapActivity.class);
        // The activity is created, started and resumed but not yet made visible, so the map is not
        // laid out when the fix arrives.
        ActivityController<ChooseFromMapActivity> early = Robolectric.buildActivity(ChooseFromMapActivity.class, intent).create().start().resume();
        gpsFix(early.get());
        // Making the activity visible lays out the map, after which the fix that came earlier must
        // recentre it.
        early.visible();
        shadowOf(Looper.getMainLooper()).idle();
        map = ReflectionHelpers.getField(early.get(), "mapController");
        assertEquals(51.1789, map.getCameraPosition().target.latitude, 1e-9);
    }
}
