/*
 * Lets the user pick a coordinate on a Google map and returns it to the calling activity as a
 * result. Three sources write the shared latitude, longitude and placeName fields: a Places
 * autocomplete selection, a fix from the fused location client, and the camera centre each time
 * the map comes to rest. The map arrives later in onMapReady, so the code that moves the camera
 * skips that step while mapController is still null. Pressing OK puts whatever the fields hold at
 * that moment into the result intent and finishes.
 */
package com.tallenor.sunlocator.app.MainActivity2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;


/**
 * An activity that lets the user choose a location on a map.
 */
public class ChooseFromMapActivity extends AppCompatActivity
		implements OnMapReadyCallback, LocationListener
{
	/**
	 * Built in onCreate and used both to start updates in gpsButton and to remove them in
	 * stopLocationUpdates.
	 */
	private FusedLocationProviderClient fusedLocationClient;
	/**
	 * Stays null until onMapReady runs; readMapCenter, moveToPlace and centerOnCurrentLocation
	 * check it before touching the camera.
	 */
	private GoogleMap mapController;
	private LocationCallback locationCallback;
	Location lastLocation = null;
	/**
	 * Set when a GPS request starts; onLocationResult measures the 5-second cutoff from this time.
	 */
	private long lastRequestTime = 0;
	/**
	 * Returned as the "name" extra. A place selection sets it, and a GPS fix clears it through
	 * centerOnCurrentLocation.
	 */
	String placeName = "";
	/**
	 * The coordinate that will be returned. It is overwritten by a place selection, a GPS fix, or
	 * the camera target once the map goes idle.
	 */
	double latitude = 0;
	double longitude = 0;
	TextView coordinateTextView;
	SearchView searchView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_from_map);

		// The map is delivered later to onMapReady, not returned here.
		SupportMapFragment supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapChooser);
		supportMapFragment.getMapAsync(this);


		// Construct the location client.
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		coordinateTextView = findViewById(R.id.coordTextView);
		searchView = findViewById(R.id.searchText);

		// Places must be initialized once per process before the autocomplete fragment can query
		// it, so the key is read from the manifest meta-data only the first time.
		if (!Places.isInitialized()) {
			String apiKey = "";
			try {
				ApplicationInfo ai = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(),
						PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				apiKey = (String) bundle.get("com.google.android.places.API_KEY");
			} catch (PackageManager.NameNotFoundException e) {
			}
			Places.initialize(getApplicationContext(), apiKey);
		}

		// google place search
		// Initialize the AutocompleteSupportFragment.
		AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
				getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

		// Specify the types of place data to return.
		autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.VIEWPORT));

		// Set up a PlaceSelectionListener to handle the response.
		autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
			@Override
			public void onPlaceSelected(@NonNull Place place) {
				// Only NAME, LAT_LNG and VIEWPORT were requested, so these are the only place
				// fields this listener reads.
				placeName = place.getName();
				latitude = place.getLatLng().latitude;
				longitude = place.getLatLng().longitude;
				LatLngBounds bounds = place.getViewport();
				// The viewport, when present, lets the camera frame the whole place instead of
				// just centring on its point.
				moveToPlace(bounds, placeName);
			}
			@Override
			public void onError(@NonNull Status status) {
				// Any autocomplete failure is shown with the same snackbar text.
				showSnackbar(getString(R.string.TimezoneServerError));
			}
		});

		// Update the coordinate label
		updateCoordinateLabel();

		// Get previous location coordinates from intent
		Bundle extras = getIntent().getExtras();
		// The caller's previous coordinates seed the fields that onMapReady centres on; a missing
		// key falls back to 0.
		if (extras != null) {
			latitude = extras.getDouble("latitude",0);
			longitude = extras.getDouble("longitude",0);
		}

		// map type button
		ImageButton mapTypeButton = findViewById(R.id.buttonMapType);
		mapTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ChooseFromMapActivity.this);
				// The order of these entries must match the indices handled in selectMapType (0
				// Normal through 3 Hybrid).
				final CharSequence[] items = {"Normal", "Satellite", "Terrain", "Hybrid"};

				builder.setTitle(R.string.MapsMapLayer);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int item) {
						selectMapType(item);
					}
				});

				builder.create().show();
			}
		});

		// GPS Location callback
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				// With no result, the coordinates stay as they are and the snackbar is shown.
				if (locationResult == null) {
					// Just in case (don't know if this can happen)
					showSnackbar(getString(R.string.GPSNotTurnedOn));
					return;
				}
				Location location = locationResult.getLastLocation();
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				// Every fix moves the camera and clears placeName, even when updates keep running.
				centerOnCurrentLocation();
				// 1000 * 5 = 5000 ms. A fix arriving 6 s after gpsButton stops updates whatever
				// its accuracy. A fix at 3 s stops them only when accuracy is under 20 m, so a 15
				// m fix stops them and a 30 m fix waits for the next one.
				if (System.currentTimeMillis() - lastRequestTime > 1000 * 5) {
					stopLocationUpdates();
				} else {
					if (location.getAccuracy() < 20) {
						// accuracy is good enough; stop
						stopLocationUpdates();
					}
				}
			}
		};
	}


	/**
	 * Runs on every camera-idle event, so panning or zooming replaces the coordinate with the
	 * camera target. After moveToPlace, this also replaces the place's own coordinates once the
	 * animation ends.
	 */
	private void readMapCenter() {
		if (mapController == null) return;
		latitude = mapController.getCameraPosition().target.latitude;
		longitude = mapController.getCameraPosition().target.longitude;
		updateCoordinateLabel();
	}


	public void moveToPlace(LatLngBounds bounds, String placeName) {
		if (mapController == null) return;
		if (bounds != null) {
			// The padding of 0 lets the viewport fill the map view edge to edge.
			mapController.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
		} else {
			mapController.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
		}
		// The name is stored after the camera call. The later idle callback changes only the
		// coordinates, so this name is still what okClicked returns.
		this.placeName = placeName;
		updateCoordinateLabel();
	}


	/**
	 * Manipulates the map when it's available.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		mapController = map;


		// Rotation and tilt are disabled, so the camera target is always the straight-down centre
		// of the visible map.
		mapController.getUiSettings().setCompassEnabled(false);
		mapController.getUiSettings().setIndoorLevelPickerEnabled(false);
		mapController.getUiSettings().setMapToolbarEnabled(true);
		mapController.getUiSettings().setRotateGesturesEnabled(false);
		mapController.getUiSettings().setTiltGesturesEnabled(false);
		mapController.getUiSettings().setZoomControlsEnabled(true);
		mapController.setBuildingsEnabled(false);

		// Listening for idle rather than for each move means the label and fields update once per
		// gesture.
		mapController.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				readMapCenter();
			}
		});

		// This centres on whatever the fields hold when the map arrives, either the caller's
		// extras or a fix that came in earlier.
		centerOnCurrentLocation();
	}


	/**
	 * Also re-entered with a null view from onRequestPermissionsResult once permission is granted.
	 * The view is not read.
	 */
	public void gpsButton(View v) {
		System.out.println("Button clcked");
		// Request code 1 must match the check in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Ask for the permission; the result arrives in onRequestPermissionsResult()
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					1);
			return;
		} else {
			System.out.println("Access granted");
			// Updates are not requested while location services are switched off. Only the
			// snackbar is shown.
			if (!isLocationEnabled()) {
				showSnackbar(getString(R.string.GPSNotTurnedOn));
				return;
			}
			System.out.println("GPS turned on");

			// Create the location request to start receiving updates
			LocationRequest mLocationRequest = LocationRequest.create();
			// Updates are asked for every 10 s and accepted at most every 5 s. In practice the
			// 5-second cutoff in onLocationResult ends the session after only a few fixes.
			mLocationRequest.setInterval(10000);
			mLocationRequest.setFastestInterval(5000);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			// Stamped before the request so the cutoff counts from the moment updates were asked
			// for.
			lastRequestTime = System.currentTimeMillis();

			// The location client is needed to request updates
			if (fusedLocationClient == null) {
				showSnackbar("Error accessing GPS (FusedLocationClient is null)");
				return;
			}
			// Callbacks run on the main looper, so onLocationResult can update the map and the
			// label directly.
			fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
		}
	}

	public void okClicked(View view) {
		returnResult(placeName, latitude, longitude);
	}

	/**
	 * Zoom level 10 is applied whether the coordinate came from GPS or from the intent extras.
	 */
	public void centerOnCurrentLocation() {
		// A fix that comes before the map is ready only keeps its coordinates; onMapReady centres
		// on them.
		if (mapController != null) mapController.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
		placeName = "";
		updateCoordinateLabel();
	}

	private void updateCoordinateLabel() {
		// %.4f uses the default locale, so 47.123456 shows as 47.1235, with a comma as the
		// separator in some locales.
		coordinateTextView.setText(getString(R.string.TagLatitude) + ": " + String.format("%.4f", latitude) + "\n" + getString(R.string.TagLongitude) + ": " + String.format("%.4f", longitude));
	}


	// Whether location services are turned on
	boolean isLocationEnabled() {
		// LocationManager.isLocationEnabled exists only from API 28. Older releases read the
		// LOCATION_MODE secure setting instead, with any mode other than OFF counting as enabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// This is a new method provided in API 28
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			return lm.isLocationEnabled();
		} else {
			// Older API levels
			int mode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
			return (mode != Settings.Secure.LOCATION_MODE_OFF);

		}
	}

	void stopLocationUpdates() {
		if (fusedLocationClient != null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
		}
	}

	/**
	 * The result keys are "name", "lat" and "long", which differ from the "latitude" and
	 * "longitude" keys this activity reads on entry.
	 */
	public void returnResult(String placeName, double latitude, double longitude) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("name",placeName);
		returnIntent.putExtra("lat", latitude);
		returnIntent.putExtra("long", longitude);
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}

	public void showSnackbar(String text) {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.chooseFromMapLayout), text, Snackbar.LENGTH_LONG);
		snackbar.show();
	}

	@Override
	public void onLocationChanged(Location location) // location listener callback
	{
		lastLocation = location;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping here keeps GPS updates from running while the activity is not in the
		// foreground.
		stopLocationUpdates();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A grant calls gpsButton again, which now passes the permission check and starts updates.
		// A denial, or an empty result array from a cancelled request, shows the snackbar.
		if (requestCode == 1) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				gpsButton(null);
			}
			else
			{
				// Permission has been rejected by user
				showSnackbar(getString(R.string.GPSNotTurnedOn));
			}
		}
	}


	private void selectMapType(int mapTypeIndex) {
		// Indices outside 0 to 3 leave the map type unchanged.
		switch (mapTypeIndex) {
			case 0: mapController.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
			case 1: mapController.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
			case 2: mapController.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
			case 3: mapController.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
		}
	}

}
