/*
 * Drives the home screen: it shows the location and time held in an activity-wide
 * SettingsViewModel and lets the user change them through buttons, dialogs, child activities, GPS
 * and a timezone lookup, with sun and moon pages in a tabbed ViewPager2. Changes made here go into
 * the view model, and its LiveData observer calls updateUi, which sets visibility, texts and the
 * 30 s time refresh. The MotionLayout root reports transition progress to onTransitionChange,
 * which stores it in slideOffset and picks compact or detailed header texts; slideOffset then
 * steers the toggle, tap and swipe handlers. onCreateView must run before the other handlers,
 * since it sets the view model, views, pager, location client and callback they all use.
 */
package com.tallenor.sunlocator.app.MainActivity2.ui.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.moon.MoonFragment;
import app.moon.SunFragment;

import com.tallenor.sunlocator.app.MainActivity2.ChooseFromMapActivity;
import com.tallenor.sunlocator.app.MainActivity2.CoordinatesDialog;
import com.tallenor.sunlocator.app.MainActivity2.PositionListActivity;
import com.tallenor.sunlocator.app.MainActivity2.TimezoneListActivity;
import com.tallenor.sunlocator.app.SettingsViewModel;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Arrays;
import java.util.TimeZone;

import timezone.DatePickerDialog;
import timezone.SaveLocationDialog;
import timezone.TimePickerDialog;
import timezone.TimezoneFetcher;

/**
 * One instance serves as click listener for every card button, as transition listener for its own
 * root layout, and as the host passed to TimezoneFetcher.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, MotionLayout.TransitionListener, TimezoneFetcher.Host {
    private SettingsViewModel sunViewModel;
    private ViewPager2 pager;
    private TextView locationText;
    private TextView coordinatesText;
    private TextView timeText;
    private TextView timezoneText;
    private Button saveLocationButton;
    private Button timeNowButton;
    /**
     * Both are set in onCreateView; requestGpsLocation registers the callback with the client and
     * stopLocationUpdates removes it again.
     */
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * The same page instances are handed to the adapter and read back by resizePager to measure
     * whichever page is showing.
     */
    SunFragment sunFragment;
    MoonFragment moonFragment;
    /**
     * Request codes for the three child activities; onActivityResult tells their results apart
     * only by these, so they must stay distinct.
     */
    private int LOCATION_MAP_REQUEST_CODE = 1;
    private int LOCATION_LIST_REQUEST_CODE = 21;
    private int LOCATION_TIMEZONE_REQUEST_CODE = 22;
    /**
     * Inflated in onCreateView and null before it; the code casts it to MotionLayout in several
     * places, so the layout's root must be one.
     */
    View rootView = null;


    /**
     * Opens the map picker only while no position is set. Once isLocationSet is true, a tap here does
     * nothing.
     */
    private void openMapIfNotSet(View view) {
        if (!sunViewModel.getSettingsData().getValue().isLocationSet())
            openMapPicker(view);
    }

    /**
     * Reports a set location in a snackbar: its label if it has one, else latitude/longitude to
     * four decimals, e.g. 48.85661 and 2.35222 give 48.8566/2.3522, with the decimal sign of the
     * default locale.
     */
    private void updateLocationText() {
        if (!sunViewModel.getSettingsData().getValue().isLocationSet())
            return;
        if (sunViewModel.getSettingsData().getValue().getLabel().isEmpty())
            showMessage(getString(R.string.MainTitleLocation) + ": " + String.format("%.4f", sunViewModel.getSettingsData().getValue().getLatitude()) + "/" + String.format("%.4f", sunViewModel.getSettingsData().getValue().getLongitude()));
        else
            showMessage(getString(R.string.MainTitleLocation) + ": " + sunViewModel.getSettingsData().getValue().getLabel());
    }

    /**
     * Wall-clock millis of the latest GPS request; the location callback compares against it to
     * relax its accuracy rule once 5 s have passed.
     */
    private long lastGpsRequestTime = 0;

    /**
     * Resets the time to now and re-posts itself every 30000 ms (30 s). The timePolling flag
     * records that a repeat is pending, so updateUi never starts a second chain.
     */
    public Runnable pollRunnable = new Runnable() {
        public void run() {
            timePolling = true;
            sunViewModel.setCurrentTime();
            handler.postDelayed(pollRunnable, 30000);
        }
    };
    boolean timePolling = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; pollRunnable is posted here,
     * and removeCallbacks on it cancels the pending repeat.
     */
    Handler handler = new Handler();

    /**
     * Cancels the pending repeat and clears the flag, so the next current-time settings update in
     * updateUi starts a fresh chain.
     */
    private void stopTimePolling() {
        handler.removeCallbacks(pollRunnable);
        timePolling = false;
    }


    /**
     * Installed as the button's touch listener; because it returns true, the button's own touch
     * handling never sees the event, so performClick is the route into onClick.
     */
    private boolean onTimeNowTouch(View v, MotionEvent event) {

        // Intercept click here
        timeNowButton.performClick(); // This will still trigger onClick()
        return true; // Returning true means we've consumed the event
    }

    /**
     * Serves the two page fragments it is given instead of building new ones, so the outer
     * fragment keeps references to the instances resizePager measures.
     */
    private static class HomePagerAdapter extends FragmentStateAdapter {
        SunFragment sunFragment;
        MoonFragment moonFragment;

        public HomePagerAdapter(@NonNull FragmentActivity fragmentActivity, SunFragment sunFragment, MoonFragment moonFragment) {
            super(fragmentActivity);
            this.sunFragment = sunFragment;
            this.moonFragment = moonFragment;
        }


        @Override
        public int getItemCount() {
            // Page 0 is sun and page 1 is moon; configureTab labels tabs in the same order.
            return 2;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return sunFragment;
                case 1:
                    return moonFragment;
                default:
                    break;
            }
            // Only reached for a position outside 0 to 1, which getItemCount rules out.
            return new Fragment();
        }
    }


    /**
     * Manages swipe motions in the position card
     */
    class SwipeTouchListener implements View.OnTouchListener {

        private final GestureDetector gestureDetector;

        public SwipeTouchListener(Context ctx) {
            gestureDetector = new GestureDetector(ctx, new SwipeDetector());
        }


        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }


        /**
         * Classifies a fling by its larger axis, then needs both travel and speed above 100, in
         * pixels and pixels per second.
         */
        private final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {
            private static final int SWIPE_MIN_DISTANCE = 100;
            private static final int SWIPE_THRESHOLD_VELOCITY = 100;

            @Override
            public boolean onDown(MotionEvent e) {
                return true; // Must return true to receive further events
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result = false;

                // Example: x goes from 300 to 150, y changes by 40, velocityX is -800; horizontal
                // wins, 150 and 800 both exceed 100, so onSwipeLeft runs and true is returned.
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {


                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    }
                } else if (Math.abs(diffY) > Math.abs(diffX) &&
                        Math.abs(diffY) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {


                    // Vertical flings call their handler but leave result false, so the gesture is
                    // not reported consumed; e.g. dy -200 with velocityY -600 calls onSwipeUp.
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }


                }
                return result;

            }

        }

        // Swipe handlers do nothing unless a subclass overrides them
        public void onSwipeRight() {
        }

        public void onSwipeLeft() {
        }

        public void onSwipeUp() {
        }

        public void onSwipeDown() {
        }


    }

    /**
     * Last transition progress from onTransitionChange, 0 at the start state and 1 at the end; the
     * toggle, header taps and position card swipes all read it.
     */
    float slideOffset = 0;

    /**
     * Heads for the end state when under halfway and back to start otherwise; e.g. 0.2 goes to
     * end, 0.7 to start.
     */
    private void toggleMotionLayout(View v) {
        if (slideOffset < 0.5)
            ((MotionLayout) rootView).transitionToEnd();
        else
            ((MotionLayout) rootView).transitionToStart();
    }


    /**
     * Builds a custom tab view with icon and title for tab 0 (sun) and tab 1 (moon); any other
     * position leaves the tab as it is.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        View customView = null;
        TextView textView;

        switch (position) {
            case 0:
                customView = getLayoutInflater().inflate(R.layout.mainview_tab_layout, null);
                customView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_sun);
                textView = (TextView) customView.findViewById(R.id.text);
                textView.setText(getString(R.string.MainTitleSun));
                break;
            case 1:
                customView = getLayoutInflater().inflate(R.layout.mainview_tab_layout, null);
                customView.findViewById(R.id.icon).setBackgroundResource(R.drawable.icon_moon);
                textView = (TextView) customView.findViewById(R.id.text);
                textView.setText(getString(R.string.MainTitleMoon));
                break;
            default:
                return;
        }

        tab.setCustomView(customView);


    }

    /**
     * Shows the spinner and a querying message in the timezone line; onTimezoneSelected and an
     * accepted list result hide the spinner again.
     */
    public void showTimezoneProgress() {
        rootView.findViewById(R.id.progressBarTimezoneSearch).setVisibility(View.VISIBLE);
        TextView textTimezone = (TextView) rootView.findViewById(R.id.textTimezone);
        textTimezone.setText(R.string.TimezoneQueryingServer);
    }

    /**
     * Shows the location saving dialog
     */
    public void openSaveLocationDialog(View view) {
        if (!sunViewModel.getSettingsData().getValue().isLocationSet())
            return;
        SaveLocationDialog dialog = new SaveLocationDialog();
        dialog.show(getActivity().getSupportFragmentManager(), "locationSave");
    }

    /**
     * Shows the date picker dialog
     */
    public void openDatePicker(View view) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows the time picker dialog
     */
    public void openTimePicker(View view) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    /**
     * Hides the timezone progress bar and switches the current time to the given timezone
     * @param tz Timezone to switch the current time to
     */
    public void onTimezoneSelected(TimeZone tz) {
        rootView.findViewById(R.id.progressBarTimezoneSearch).setVisibility(View.INVISIBLE);

        sunViewModel.setTimeZone(tz);
    }

    /**
     * Switches the view model to the device timezone, then reads the name back from the view model
     * for the snackbar.
     */
    public void useDefaultTimezone(View view) {
        sunViewModel.setTimeZone(TimeZone.getDefault());

        showMessage(getString(R.string.MainTitleTimezone) + ": " + sunViewModel.getSettingsData().getValue().getTimeZone().getDisplayName());
    }

    /**
     * The chosen zone ID comes back in onActivityResult under LOCATION_TIMEZONE_REQUEST_CODE.
     */
    public void openTimezoneList(View view) {
        Intent intent = new Intent(getContext(), TimezoneListActivity.class);
        startActivityForResult(intent, LOCATION_TIMEZONE_REQUEST_CODE);
    }

    /**
     * Reads the Google timezone API key and sends a timezone autodetect request
     */
    public void autoDetectTimezone(View view) {
        // The lookup needs coordinates, so without a location the tap does nothing.
        if (!sunViewModel.getSettingsData().getValue().isLocationSet())
            return;
        String apiKey;
        try {
            // The key comes from the app manifest's meta-data; if the package lookup throws, the
            // request is skipped with no message.
            ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            apiKey = (String) bundle.get("com.google.android.timezone.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // Sends the selected moment along with the position, since a zone's offset and daylight
        // saving depend on the date; this fragment is passed as the fetcher's host.
        TimezoneFetcher fetcher = TimezoneFetcher.obtain(sunViewModel.getSettingsData().getValue().getLatitude(), sunViewModel.getSettingsData().getValue().getLongitude(), sunViewModel.getSettingsData().getValue().getCalendar().getTimeInMillis(), this, apiKey);
        fetcher.fetchTimezone();
    }

    /**
     * Anchors on the activity's content view, so it needs the fragment attached to an activity.
     */
    public void showMessage(String message) {
        Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * This stops getting location updates
     */
    void stopLocationUpdates() {
        // Also hides the GPS spinner; it runs on every pause and after the callback accepts a fix.
        if(locationClient!=null) locationClient.removeLocationUpdates(locationCallback);
        rootView.findViewById(R.id.progressBarGPS).setVisibility(View.GONE);
    }

    /**
     * Measures the visible page at its current width with unconstrained height and copies that
     * natural height into the pager's layout params.
     */
    protected void resizePager() {
        View view = null;
        switch(pager.getCurrentItem()) {
            case 0:
                view = sunFragment.getView();
                break;
            case 1:
                view = moonFragment.getView();
                break;
            default:
                break;
        }
        // Nothing to measure while the page has no view yet.
        if (view == null) return;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // Setting params triggers a new layout pass, so it is done only when the height actually
        // changed.
        if (params.height != view.getMeasuredHeight()) {
            params.height = view.getMeasuredHeight();
            pager.setLayoutParams(params);
        }
    }

    /**
     * Runs for every settings change: toggles the location-dependent views, starts or stops the
     * time refresh, sets the timezone line, then rebuilds the header texts for the current slide
     * state.
     */
    void updateUi(SolarSettings settings) {
        if (settings.isLocationSet()) {
            coordinatesText.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.pager).setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.setLocationText).setVisibility(View.INVISIBLE);

            // With no label, locationText carries the latitude (see onTransitionChange) and this
            // line the longitude; with a label, both coordinates go here.
            if (settings.getLabel().isEmpty()) {
                coordinatesText.setText(getString(R.string.TagLongitude) + ": " + String.format("%.4f", settings.getLongitude()));
            } else {
                coordinatesText.setText(getString(R.string.TagLatitude) + ": " + String.format("%.4f", settings.getLatitude()) + "\n" + getString(R.string.TagLongitude) + ": " + String.format("%.4f", settings.getLongitude()));
            }
            rootView.findViewById(R.id.buttonTimezoneAuto).setVisibility(View.VISIBLE);
            saveLocationButton.setVisibility(View.VISIBLE);

        } else {
            rootView.findViewById(R.id.tab_layout).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.pager).setVisibility(View.INVISIBLE);

            rootView.findViewById(R.id.setLocationText).setVisibility(View.VISIBLE);

            coordinatesText.setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonTimezoneAuto).setVisibility(View.INVISIBLE);
            saveLocationButton.setVisibility(View.GONE);
        }

        // A current time keeps the 30 s refresh running, and any fixed time stops it. timePolling
        // prevents a second start.
        if (settings.isCurrent()) {
            timeNowButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            // While the time follows now, the button shows a check mark and is kept drawn in its
            // pressed state.
            timeNowButton.setPressed(true);
            if (!timePolling) {
                pollRunnable.run();
            }

        } else {
            timeNowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            timeNowButton.setPressed(false);
            if (timePolling) {
                stopTimePolling();
            }
        }

            // Long and short names follow daylight time on the selected date rather than today, so
            // a July date in a zone with summer time gets its daylight names.
            timezoneText.setText(settings.getTimeZone().getDisplayName(settings.getTimeZone().inDaylightTime(settings.getCalendar().getTime()), TimeZone.LONG) + " (" + settings.getTimeZone().getDisplayName(settings.getTimeZone().inDaylightTime(settings.getCalendar().getTime()), TimeZone.SHORT) + ")");

        // Replays the stored progress so the header texts match the new settings without a real
        // transition; onTransitionChange ignores its first three arguments, hence null and zeros.
        onTransitionChange(null,0, 0, slideOffset);

    // Taps on the prompt open the map picker while no location is set.
    rootView.findViewById(R.id.setLocationText).setOnClickListener((v)-> openMapIfNotSet(v));

    }



    @Override
    public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {

    }

    /**
     * Above 0.3 progress the header uses one-line forms, position as lat/long or label and time
     * with its short zone name; at 0.3 or below it shows latitude alone and lets the time wrap to
     * five lines.
     */
    @Override
    public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) {
        slideOffset = progress;

        // Reads the view model's current value rather than a parameter, so both transition calls
        // and the replay from updateUi see the latest settings.
        SolarSettings settings = sunViewModel.getSettingsData().getValue();
        if (progress > 0.3) {
            if (settings.isLocationSet()) {
                if (settings.getLabel().isEmpty()) {
                    locationText.setText(String.format("%.4f", settings.getLatitude()) + "/" + String.format("%.4f", settings.getLongitude()));
                } else {
                    locationText.setText(settings.getLabel());
                }
            }
            timeText.setText(SolarSettings.dateTimeFormat.format(settings.getCalendar().getTime()) + " (" + settings.getTimeZone().getDisplayName(settings.getTimeZone().inDaylightTime(settings.getCalendar().getTime()), TimeZone.SHORT) + ")");
            timeText.setMaxLines(1);
        } else {
            if (settings.isLocationSet()) {
                if (settings.getLabel().isEmpty())
                    locationText.setText(getString(R.string.TagLatitude) + ": " + String.format("%.4f", settings.getLatitude()));
                else
                    locationText.setText(settings.getLabel());
            }
            timeText.setText(SolarSettings.dateTimeFormat.format(settings.getCalendar().getTime()));
            timeText.setMaxLines(5);
        }

        // Overrides either branch: with no location the position text always reads as not set.
        if (!settings.isLocationSet()) {
            locationText.setText(R.string.TagNotSet);
        }


    }

    @Override
    public void onTransitionCompleted(MotionLayout motionLayout, int currentId) {
        // The finished transition may change the space given to the pager, so it is measured
        // again.
        resizePager();
    }

    @Override
    public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String name;
        double latitude, longitude;
        if (requestCode == LOCATION_MAP_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                name = data.getStringExtra("name");
                // 1080 lies outside any valid latitude or longitude, so it marks a missing extra;
                // only a result carrying both coordinates is accepted.
                latitude = data.getDoubleExtra("lat", 1080);
                longitude = data.getDoubleExtra("long", 1080);
                if (latitude != 1080 && longitude != 1080) {
                    sunViewModel.setLocationWithLabel(latitude, longitude, name);
                    updateLocationText();
                    return;
                }
            }
            // Reached when the picker was cancelled or returned without coordinates.
            showMessage(getString(R.string.LocationNoLocationChosen));
        } else if (requestCode == LOCATION_LIST_REQUEST_CODE) {
            // Same handling as the map result, for a position chosen from the saved list.
            if (resultCode == Activity.RESULT_OK) {
                name = data.getStringExtra("name");
                latitude = data.getDoubleExtra("lat", 1080);
                longitude = data.getDoubleExtra("long", 1080);

                if (latitude != 1080 && longitude != 1080) {
                    sunViewModel.setLocationWithLabel(latitude, longitude, name);
                    updateLocationText();
                    return;
                }
            }
            showMessage(getString(R.string.LocationNoLocationChosen));
        } else if(requestCode == LOCATION_TIMEZONE_REQUEST_CODE) {
            String timezoneName;
                // The && short-circuits, so data is only read for RESULT_OK; on a cancelled result
                // it may be null.
                if (resultCode == Activity.RESULT_OK && (timezoneName = data.getStringExtra("timezone-name"))!=null)  {
                    // TimeZone.getTimeZone returns GMT for an unknown ID, so an ID not in the
                    // available list is dropped here, with no message.
                    if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timezoneName)) {
                        return;
                    }
                    TimeZone newTz = TimeZone.getTimeZone(timezoneName);
                    sunViewModel.setTimeZone(newTz);

                    rootView.findViewById(R.id.progressBarTimezoneSearch).setVisibility(View.INVISIBLE);

                    showMessage(getString(R.string.MainTitleTimezone) + ": " + newTz.getDisplayName());
                    return;
                }
                else
                    showMessage(getString(R.string.TimezoneNotimezonechosen));
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches every view registered with this fragment to its action by view ID.
        switch (v.getId()) {
            case R.id.buttonLocationMap:
                openMapPicker(v);
                break;
            case R.id.buttonLocationCoordinates:
                openCoordinatesDialog(v);
                break;
            case R.id.buttonLocationList:
                openPositionList(v);
                break;
            case R.id.buttonLocationGPS:
                requestGpsLocation(v);
                break;
            case R.id.buttonTimeCurrent:
                resetTimeToNow(v);
                break;
            case R.id.buttonTimeClock:
                openTimePicker(v);
                break;
            case R.id.buttonTimeCalendar:
                openDatePicker(v);
                break;
            case R.id.buttonTimezoneDefault:
                useDefaultTimezone(v);
                break;
            case R.id.buttonTimezoneList:
                openTimezoneList(v);
                break;
            case R.id.buttonTimezoneAuto:
                autoDetectTimezone(v);
                break;
            case R.id.buttonLocationSave:
                openSaveLocationDialog(v);
                break;
            case R.id.earthImage:
            case R.id.textLocation:
            case R.id.textTime:
                // Only near the end state, above 0.9, does a header tap go back to start and
                // scroll the content to the top.
                if (slideOffset > 0.9) {
                    ((MotionLayout) rootView).transitionToStart();
                    View scrollView = rootView.findViewById(R.id.scrollable);
                    scrollView.scrollTo(0, 0);
                }
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Scoped to the activity, so every component that asks the activity's provider for
        // SettingsViewModel shares this instance and its data.
        sunViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);

        // Not attached to the container here; the fragment returns it and keeps it in rootView for
        // all later lookups.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        sunFragment = new SunFragment();
        moonFragment = new MoonFragment();

        ((MotionLayout) rootView).setTransitionListener(this);


        // The adapter gets the page instances made just above; the transition listener is already
        // set so progress reaches onTransitionChange.
        pager = (ViewPager2) rootView.findViewById(R.id.pager);
        HomePagerAdapter adapter = new HomePagerAdapter(getActivity(), sunFragment, moonFragment);
        pager.setAdapter(adapter);
        // The two pages can differ in height, so every page change resizes the pager to the newly
        // selected one.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                System.out.println("@@@@ - " + pager.getLayoutParams().height);
                resizePager();
                System.out.println("@@@@ - " + pager.getLayoutParams().height);
            }
        });


        locationText = (TextView) rootView.findViewById(R.id.textLocation);
        coordinatesText = (TextView) rootView.findViewById(R.id.textLocationLat);
        timeText = (TextView) rootView.findViewById(R.id.textTime);
        timezoneText = (TextView) rootView.findViewById(R.id.textTimezone);
        saveLocationButton = (Button) rootView.findViewById(R.id.buttonLocationSave);
        timeNowButton = (Button) rootView.findViewById(R.id.buttonTimeCurrent);




        // Registered only after every field updateUi touches is assigned, and tied to the view
        // lifecycle, so updates stop when the view is destroyed.
        sunViewModel.getSettingsData().observe(getViewLifecycleOwner(), (settings) -> updateUi(settings));



    // Stores the first acceptable fix with its altitude, reports it and stops updates; a null
    // result is reported as GPS being off.
    locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                showMessage(getString(R.string.GPSNotTurnedOn));
                return;
            }

            Location location = locationResult.getLastLocation();

                // Example: a fix 3 s after the request with 35 m accuracy is ignored, one at 6 s
                // with the same accuracy is taken, and one at 2 s with 12 m is taken by the check
                // below.
                if (System.currentTimeMillis() - lastGpsRequestTime > 5000) {
                    //After 5 sec take any location info, before that only accurate ones
                    sunViewModel.setLocationWithAltitude(location.getLatitude(), location.getLongitude(), location.getAltitude());
                    updateLocationText();
                    stopLocationUpdates();
                    return;
                }
                if (location.getAccuracy() < 20) {
                    sunViewModel.setLocationWithAltitude(location.getLatitude(), location.getLongitude(), location.getAltitude());
                    updateLocationText();
                    stopLocationUpdates();
                }
            }

    };

    // This fragment is the single click listener for all of these views; onClick tells them apart
    // by ID.
    rootView.findViewById(R.id.buttonLocationSave).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonLocationList).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonLocationGPS).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonLocationMap).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonLocationCoordinates).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonTimeCurrent).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonTimeClock).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonTimeCalendar).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonTimezoneDefault).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonTimezoneList).

    setOnClickListener(this);

        rootView.findViewById(R.id.buttonTimezoneAuto).

    setOnClickListener(this);

        rootView.findViewById(R.id.earthImage).

    setOnClickListener(this);


        rootView.findViewById(R.id.textLocation).

    setOnClickListener(this);



        rootView.findViewById(R.id.textTime).

    setOnClickListener(this);

        // Replaces the normal touch handling of the "now" button; see onTimeNowTouch.
        timeNowButton.

    setOnTouchListener((v, event) ->

    onTimeNowTouch(v,event));

    // Swipes on the position card go to PositionCardTouchListener, which reads slideOffset and
    // rootView from this fragment.
    rootView.findViewById(R.id.positioncard).

    setOnTouchListener(new PositionCardTouchListener(this,getContext()));

    // A view holds one click listener, so this replaces the fragment set on earthImage above: taps
    // there toggle the layout.
    rootView.findViewById(R.id.earthImage).

    setOnClickListener((view)->toggleMotionLayout(view));
    return rootView;
}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending 30 s repeat so it does not keep running once the view is gone.
        this.stopTimePolling();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates are requested only while the screen is in use; this removes them and
        // hides the GPS spinner.
        this.stopLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 matches the permission request in requestGpsLocation; a grant retries that
        // request, anything else reports GPS as off.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // requestGpsLocation does not use its view argument, so null is passed.
                this.requestGpsLocation(null);
            } else {
                showMessage(getString(R.string.GPSNotTurnedOn));
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so the pager already has its adapter, which TabLayoutMediator
        // needs when attached.
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Connect the ViewPager2 with the TabLayout
        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> configureTab(tab, position)
        );
        mediator.attach();
    }

    public void resetTimeToNow(View v) {
        this.sunViewModel.setCurrentTime();
    }

    /**
     * Shows the coordinates dialog
     */
    public void openCoordinatesDialog(View v) {
        CoordinatesDialog dialogCoordinates = new CoordinatesDialog();
        dialogCoordinates.show(getActivity().getSupportFragmentManager(), "enterCoords");
    }


    /**
     * Requests GPS location if location enabled and permission granted
     */
    void requestGpsLocation(View v) {
        // Checks run in order: permission first, then whether location is on at all, and only then
        // is a request made.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
// Permission is not granted
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1); // answered in onRequestPermissionsResult
            return;
        }
        if (!isLocationEnabled()) {
            showMessage(getString(R.string.GPSNotTurnedOn));
            return;
        }
        LocationRequest request;

        // High-accuracy updates about every 10 s and never faster than 5 s; they keep arriving
        // until the callback accepts a fix or onPause removes them.
        request = LocationRequest.create();
        request.setInterval(10000);
        request.setFastestInterval(5000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        rootView.findViewById(R.id.progressBarGPS).setVisibility(View.VISIBLE);


        // Start time for the callback's 5 s rule, set just before registering so the first fix is
        // measured from this request.
        lastGpsRequestTime = System.currentTimeMillis();

        // Results arrive on the main looper, so the callback can touch views and the view model
        // directly.
        if (locationClient != null)
          locationClient.requestLocationUpdates(request, locationCallback,Looper.getMainLooper());
        else
            showMessage("Error accessing GPS (FusedLocationClient is null)");


    }

    /**
     * Shows the map picker
     */
    public void openMapPicker(View view) {
        // Current coordinates are passed as extras only when a location is set; the result returns
        // under LOCATION_MAP_REQUEST_CODE.
        Intent intent = new Intent(getContext(), ChooseFromMapActivity.class);
        if (sunViewModel.getSettingsData().getValue().isLocationSet()) {
            intent.putExtra("latitude", sunViewModel.getSettingsData().getValue().getLatitude());
            intent.putExtra("longitude", sunViewModel.getSettingsData().getValue().getLongitude());
        }
        startActivityForResult(intent, LOCATION_MAP_REQUEST_CODE);
    }

    /**
     * The chosen position returns under LOCATION_LIST_REQUEST_CODE with the same extras as the map
     * result.
     */
    public void openPositionList(View v) {
        Intent intent = new Intent(getContext(), PositionListActivity.class);
        startActivityForResult(intent, LOCATION_LIST_REQUEST_CODE);
    }


    /**
     * Returns whether android location service is enabled on the phone
     */
    boolean isLocationEnabled() {
        // API 28 and up ask LocationManager; older versions read LOCATION_MODE, treating a missing
        // value as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }
        int locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

}
