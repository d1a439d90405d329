/*
 * Shows the moon's current position, rise and set times, shadow ratio, phase and icon for the
 * location and time held in the shared settings, and draws a graph of either a day of elevation or
 * a year of phase. Each settings change from the view model reaches updateMoon, which fills the
 * text views and icon and then starts a MoonGraphTask for the graph kind in plotType. The task
 * computes the series on a worker thread in doInBackground and applies it to the plot in
 * onPostExecute, where a touch listener is also installed so the nearest data point can be read
 * out. The two graph buttons switch plotType and start a new task.
 */
package app.moon;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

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
import com.tallenor.sunlocator.app.MainActivity2.MainActivity2;
import com.tallenor.sunlocator.app.MoonIcon;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.app.SettingsViewModel;
import com.tallenor.sunlocator.pro.R;
import com.google.android.material.snackbar.Snackbar;

import astro.MoonCalculator;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * Fragment to display moon info
 */
public class MoonFragment extends Fragment {
    /**
     * Obtained from the activity's ViewModelProvider, so it holds the same settings object that
     * other fragments of that activity see; the graph task reads location and calendar from it
     * again when it runs.
     */
    private SettingsViewModel viewModel;

    /**
     * Kept because updateMoon looks up its text views through this root on every settings update,
     * not only during onCreateView.
     */
    View view;
    /**
     * Shows the "calculating" text while a graph task runs, then the details of the graph point
     * nearest to a touch.
     */
    TextView infoText;
    XYPlot graph;
    ImageView moonImage; 
    Button phaseButton;
    Button elevationButton;

    /**
     * Graph kind last chosen by the user; the click handlers set it, updateMoon passes it to each
     * new task, and onPreExecute reads it to mark the matching button.
     */
    SunFragment.GraphMode plotType = SunFragment.GraphMode.MOON_PHASE;

    /**
     * Starts the camera activity when the user clicks on the corresponding
     * button
     * 
     * @param view button view
     */
    private void startCameraActivity(View view) {
        ((MainActivity2) getActivity())
                .openCameraView(SolarSettings.CelestialBody.Moon);
    }

    /**
     * Starts the map activity when the user clicks on the corresponding
     * button
     * 
     * @param view button view
     */
    private void startMapActivity(View view) {
        ((MainActivity2) getActivity()).openMapsView(SolarSettings.CelestialBody.Moon);
    }

    /**
     * Casts the host activity to MainActivity2, so this fragment only works when hosted by that
     * activity, as do the camera and map handlers.
     */
    private void onUpgradeClick(View view) {
        ((MainActivity2) getActivity()).upgrade();
    }

    /**
     * The click is forwarded through performClick, once when the finger lifts. Returning true
     * consumes the event, so the button's own press handling does not run.
     */
    private boolean onPhaseButtonTouch(View view, MotionEvent motionEvent) {
        // Down and move events are swallowed without action, so the click fires at most once per
        // gesture, when the finger lifts.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) this.phaseButton.performClick();

        return true;
    }

    /**
     * Same handling as onPhaseButtonTouch, for the elevation button.
     */
    private boolean onElevationButtonTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) this.elevationButton.performClick();

        return true;
    }

    /**
     * Updates information about moon position and phase
     * 
     * @param mainData Current settings for time, location
     */
    private void updateMoon(SolarSettings mainData)
    {
        // Without a set position nothing is updated, and the views keep their earlier values.
        if (!mainData.isLocationSet()) {
            return;
        }
        // phase is signed: its magnitude times 100 becomes the shown percentage and a negative
        // value picks the waning text, e.g. -0.42 shows "42%" with the MoonWaning string, while
        // 0.42 shows the same percentage with MoonWaxing.
        MoonCalculator.MoonCoordinates moonCoords;
        MoonCalculator.MoonRiseSet moonRiseSet;
        // Position at the exact time held in the settings calendar.
        moonCoords = MoonCalculator.getMoonCoordinates(
                mainData.getCalendar(), mainData.getLatitude(),
                mainData.getLongitude(),
                100
        );
        // Rise and set are searched around the settings calendar; either may be absent, which the
        // hasRise and hasSet flags report.
        moonRiseSet = MoonCalculator.getMoonRiseSet(
                mainData.getCalendar(), mainData.getLatitude(),
                mainData.getLongitude(), 100
        );

        // Default text kept whenever the moon is at or below the horizon, where a shadow ratio has
        // no meaning.
        String shadow = this.getString(R.string.TagNotVisible);
        if (moonCoords.altitude > 0) {
            // Shadow length per unit of object height is the cotangent of the elevation: at 45°
            // this gives "1:1.00", at 30° it gives 1/tan(30°) = 1.732, shown as "1:1.73".
            shadow = "1:" + String.format("%.2f",
                    1 / Math.tan(Math.toRadians(moonCoords.altitude))
            );
        }
        String moonRise = this.getString(R.string.TagNone);
        if (moonRiseSet.hasRise)
        {
            // The rise time is followed by the azimuth at that moment, computed by a second
            // position call at the rise instant, giving text like "<time> [<azimuth label>:
            // 102.3°]".
            moonRise = SolarSettings.timeFormat.format(moonRiseSet.rise.getTime());
            moonRise += " [" + this.getString(R.string.MainAzimuth) + ": " +
                    String.format("%.1f",
                            MoonCalculator.getMoonCoordinates(moonRiseSet.rise,
                                    mainData.getLatitude(),
                                    mainData.getLongitude(), 100).azimuth
                    ) + "\u00B0]";
        }
        String moonSet = this.getString(R.string.TagNone);
        if (moonRiseSet.hasSet)
        {
            // Built the same way as the rise text, with the azimuth taken at the set instant.
            moonSet = SolarSettings.timeFormat.format(moonRiseSet.set.getTime());
            moonSet += " [" + this.getString(R.string.MainAzimuth) + ": " +
                    String.format("%.1f",
                            MoonCalculator.getMoonCoordinates(moonRiseSet.set,
                                    mainData.getLatitude(),
                                    mainData.getLongitude(), 100).azimuth
                    ) + "\u00B0]";
        }
        ((TextView) this.view.findViewById(R.id.moonAzi)).setText(
                String.format("%.1f", moonCoords.azimuth) + "\u00B0"
        );
        ((TextView) this.view.findViewById(R.id.moonEle)).setText(
                String.format("%.1f", moonCoords.altitude) + "\u00B0"
        );
        ((TextView) this.view.findViewById(R.id.currentMoon)).setText(
                this.getString(R.string.MoonPosition) +
                        " " +
                        SolarSettings.timeFormat.format(mainData.getCalendar().getTime())
        );
        ((TextView) this.view.findViewById(R.id.moonRise)).setText(moonRise);
        ((TextView) this.view.findViewById(R.id.moonSet)).setText(moonSet);
        ((TextView) this.view.findViewById(R.id.moonShadow)).setText(shadow);

        ((TextView) this.view
                        .findViewById(R.id.moonPhase)
        ).setText(
                String.format(
                        "%.0f",
                        Math.abs(moonCoords.phase)*100
                ) + "% (" +
                        (moonCoords.phase < 0
                                ? this.getString(R.string.MoonWaning)
                                : this.getString(R.string.MoonWaxing)
                        ) + ")"
        );

        Bitmap image;
        // OutOfMemoryError is an Error and not an Exception, so the first catch below does not
        // take it; the second catch handles it separately.
        try {
            image = MoonIcon.renderMoonIcon(
                    this.requireContext(),
                    moonCoords.phase,
                    mainData.getLatitude(),
                    300
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            image = null;
        }
        catch (OutOfMemoryError e)
        {
            // free memory and try once more
            e.printStackTrace();
            // Requests a collection before the single retry; if the retry also runs out of memory,
            // the user is told and no image is set.
            System.gc();
            try {
                image = MoonIcon.renderMoonIcon(
                        this.requireContext(),
                        moonCoords.phase,
                        mainData.getLatitude(),
                        300
                );
            }
            catch (OutOfMemoryError x)
            {
                x.printStackTrace();
                this.showSnackbar("Out of Memory; can't get Moon image");
                image = null;
            }
        }
        // When rendering failed, the image view keeps whatever bitmap it showed before.
        if (image != null) {
            this.moonImage.setImageBitmap(image);
        }

        // Click listeners are attached here and not in onCreateView, so they exist only after a
        // settings update with a location set; the touch listeners reach them through
        // performClick.
        this.phaseButton.setOnClickListener(this::onPhaseClick);
        this.elevationButton.setOnClickListener(this::onElevationClick);

        // next: gather data in the background and plot
        new MoonGraphTask().execute(this.plotType);
    }

    /**
     * Inflates the layout, caches the views used later and subscribes to settings changes with the
     * view lifecycle owner. That subscription stops delivering once the view is destroyed, and it
     * is through it that updateMoon and the graph get their data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The result of the superclass call is ignored; the view returned is the one inflated
        // below.
        super.onCreateView(inflater, container,
                savedInstanceState
        );

        // app data
        this.viewModel = new ViewModelProvider(
                this.requireActivity()
        ).get(SettingsViewModel.class);

        // display data
        this.view = inflater.inflate(R.layout.fragment_moon, container, false);
        // These lookups must happen before the observer runs, since updateMoon and the graph task
        // use the cached fields.
        this.infoText = view.findViewById(R.id.moongraphInfo);
        this.graph = view.findViewById(R.id.moonGraph);
        this.moonImage = view.findViewById(R.id.moonImage);

        // watch for data changes
        this.viewModel.getSettingsData().observe(
                this.getViewLifecycleOwner(), this::updateMoon
        );

        // set button Actions
        this.view.findViewById(R.id.buttonStartCameraActivity)
                .setOnClickListener(this::startCameraActivity);
        this.view.findViewById(R.id.buttonStartMapActivity)
                .setOnClickListener(this::startMapActivity);
        // The upgrade button may not exist in the inflated layout, so the listener is only set
        // when the lookup finds it.
        if (this.view.findViewById(R.id.buttonUpgradeMoon) != null) {
            this.view.findViewById(R.id.buttonUpgradeMoon)
                    .setOnClickListener(this::onUpgradeClick);
        }

        // button33 is the phase toggle and button34 the elevation toggle; both fields must be set
        // before any graph task runs, since onPreExecute updates them.
        this.phaseButton = view.findViewById(R.id.button33);
        this.elevationButton = view.findViewById(R.id.button34);
        // Touch listeners consume every event and call performClick on release, so taps go through
        // the click listeners that updateMoon sets.
        this.phaseButton.setOnTouchListener(this::onPhaseButtonTouch);
        this.elevationButton.setOnTouchListener(this::onElevationButtonTouch);

        return view;
    }


    /**
     * Changes the selected moon graph to elevation
     * @param view
     */
    public void onElevationClick(View view) {
        // Clears any point readout from the previous graph before the new one is computed.
        this.infoText.setText("");
        this.plotType = SunFragment.GraphMode.MOON_ELEVATION;

        // change data
        new MoonGraphTask().execute(this.plotType);
    }


    /**
     * Changes the selected moon graph to phase
     * @param view
     */
    public void onPhaseClick(View view) {
        // Same steps as onElevationClick, with the phase graph selected.
        this.infoText.setText("");

        // change data
        this.plotType = SunFragment.GraphMode.MOON_PHASE;
        new MoonGraphTask().execute(this.plotType);
    }

    /**
     * Computes one graph series off the main thread and then installs it in the plot. The params
     * array carries the graph kind; progress and result values are not used. startTime and endTime
     * give the fixed domain range used in onPostExecute.
     */
    private class MoonGraphTask
            extends AsyncTask<SunFragment.GraphMode, Integer, Integer> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes
         * visible to the main thread by the time onPostExecute runs.
         */
        SimpleXYSeries series;
        SunFragment.GraphMode plotKind;
        Number startTime;
        Number endTime;

        /**
         * On a touch down inside the plot area, finds the data point with the smallest horizontal
         * distance to the touch, marks it with crosshair markers and writes its time and elevation
         * to infoText. A touch outside the plot area, or a plot with no non-null points, clears
         * both the readout and the markers.
         */
        private boolean onElevationGraphTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PointF touchPoint = new PointF(
                        event.getX(), event.getY()
                );
                XYSeries closestSeries = null;
                // Only meaningful once closestSeries is set; the null check on closestSeries is
                // what marks "nothing found".
                int closestIndex = 0;

                // only search for targets intersecting the graph area
                if (graph.containsPoint(touchPoint.x, touchPoint.y)) {
                    // find the closest point
                    Number touchX = graph.getXVal(touchPoint);
                    Number touchY = graph.getYVal(touchPoint);
                    Number pointX;
                    Number pointY;
                    // These starting values are never compared against; the first valid point
                    // overwrites them.
                    double mindistX = 0.0;
                    double mindistY = 0.0;
                    double distX;
                    double distY;

                    // check each DataPoint in the series closest to the touch
                    for (SeriesBundle seriesAndFormat :
                            graph.getRegistry().getSeriesAndFormatterList()
                    ) {

                        // Every series in the plot's registry is searched, though onPostExecute
                        // clears the plot before adding its single series.
                        XYSeries s = (XYSeries) seriesAndFormat.getSeries();

                        for (int i = 0; i < s.size(); i++) {

                            pointX = s.getX(i);
                            pointY = s.getY(i);

                            // check if user has touched a point in the series:
                            if (pointX != null && pointY != null) {
                                // Distances are measured in data units, not pixels, after
                                // converting the touch point with getXVal and getYVal.
                                distX = Region.measure(touchX, pointX).doubleValue();
                                distY = Region.measure(touchY, pointY).doubleValue();

                                // if this is the first valid point they've found, use it:
                                if (closestSeries == null) {
                                    mindistX = distX;
                                    mindistY = distY;
                                    closestSeries = s;
                                    closestIndex = i;
                                }
                                // check if this point is closer than the closest so far:
                                else if (distX < mindistX) {
                                    mindistX = distX;
                                    mindistY = distY;
                                    closestSeries = s;
                                    closestIndex = i;
                                }
                                else if (distX == mindistX && distY < mindistY)
                                {
                                    // equal X, so which one is closer?
                                    if (pointY.doubleValue() >= touchY.doubleValue())
                                    {
                                        // On a tie in x distance, a closer point in y replaces the
                                        // current one only if it lies at or above the touch
                                        // height; e.g. with the touch at y = 10, points at y = 12
                                        // and y = 5 with equal x distance resolve to the one at
                                        // 12.
                                        mindistX = distX;
                                        mindistY = distY;
                                        closestSeries = s;
                                        closestIndex = i;
                                    }
                                }
                            }
                        }
                    }
                }

                if (closestSeries == null) {
                    infoText.setText("");
                    graph.removeMarkers();
                }
                else {
                    // Old markers are removed first so only one vertical and one horizontal line
                    // cross the chosen point.
                    graph.removeMarkers();
                    graph.addMarker(
                            new YValueMarker(closestSeries.getY(closestIndex), "")
                    );
                    graph.addMarker(
                            new XValueMarker(closestSeries.getX(closestIndex), "")
                    );
                    // The x value is a time in milliseconds formatted as a time of day, and the y
                    // value an elevation, e.g. 12.34 becomes "12.3°".
                    infoText.setText(
                            getString(R.string.GraphInfo1_Time)
                            + ": "
                            + SolarSettings.timeFormat.format(closestSeries.getX(closestIndex))
                            + " "
                            + getString(R.string.TagElevation)
                            + ": "
                            + new DecimalFormat("##.#\u00B0").format(closestSeries.getY(closestIndex))
                    );
                }
                // Redraws in both outcomes so a cleared or newly set marker shows at once.
                graph.redraw();
            }
            // Always consumes the event, so the plot's own touch handling does not also run.
            return true;
        }

        /**
         * Same nearest-point search as onElevationGraphTouch; only the readout differs, showing a
         * date and a phase percentage.
         */
        private boolean onPhaseGraphTouch(View view, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                PointF touchPoint = new PointF(
                        event.getX(), event.getY()
                );
                XYSeries closestSeries = null;
                int closestIndex = 0;

                // only search for targets intersecting the graph area
                if (graph.containsPoint(touchPoint.x, touchPoint.y)) {
                    // find the closest point
                    Number touchX = graph.getXVal(touchPoint);
                    Number touchY = graph.getYVal(touchPoint);
                    Number pointX;
                    Number pointY;
                    double mindistX = 0.0;
                    double mindistY = 0.0;
                    double distX;
                    double distY;

                    // check each DataPoint in the series closest to the touch
                    for (SeriesBundle seriesAndFormat :
                            graph.getRegistry().getSeriesAndFormatterList()
                    ) {

                        XYSeries s = (XYSeries) seriesAndFormat.getSeries();

                        for (int i = 0; i < s.size(); i++) {

                            pointX = s.getX(i);
                            pointY = s.getY(i);

                            // check if user has touched a point in the series:
                            if (pointX != null && pointY != null) {
                                distX = Region.measure(touchX, pointX).doubleValue();
                                distY = Region.measure(touchY, pointY).doubleValue();

                                // if this is the first valid point they've found, use it:
                                if (closestSeries == null) {
                                    mindistX = distX;
                                    mindistY = distY;
                                    closestSeries = s;
                                    closestIndex = i;
                                }
                                // check if this point is closer than the closest so far:
                                else if (distX < mindistX) {
                                    mindistX = distX;
                                    mindistY = distY;
                                    closestSeries = s;
                                    closestIndex = i;
                                }
                                else if (distX == mindistX && distY < mindistY)
                                {
                                    // equal X, so which one is closer?
                                    if (pointY.doubleValue() >= touchY.doubleValue())
                                    {
                                        mindistX = distX;
                                        mindistY = distY;
                                        closestSeries = s;
                                        closestIndex = i;
                                    }
                                }
                            }
                        }
                    }
                }

                if (closestSeries == null) {
                    infoText.setText("");
                    graph.removeMarkers();
                }
                else {
                    graph.removeMarkers();
                    graph.addMarker(
                            new YValueMarker(closestSeries.getY(closestIndex), "")
                    );
                    graph.addMarker(
                            new XValueMarker(closestSeries.getX(closestIndex), "")
                    );
                    // The x value is formatted as a short date, and the y value in percent is
                    // rounded by DecimalFormat, e.g. 57.6 gives "58%".
                    infoText.setText(
                            SolarSettings.shortDateFormat.format(closestSeries.getX(closestIndex))
                            + " "
                            + getString(R.string.TagMoonPhase)
                            + ": "
                            + new DecimalFormat("##'%'").format(closestSeries.getY(closestIndex))
                    );
                }
                graph.redraw();
            }
            return true;
        }

        /**
         * Runs on a worker thread and only fills the task's fields; the returned Integer is always
         * null and is not used by onPostExecute.
         */
        @Override
        protected Integer doInBackground(SunFragment.GraphMode... graphModes)
        {
            // When the fragment is detached, nothing is computed, plotKind stays null, and
            // onPostExecute adds no series.
            if (!isAdded()) {
                return null;
            }
            // Only the first graph mode passed to execute is used.
            this.plotKind = graphModes[0];
            if (this.plotKind == SunFragment.GraphMode.MOON_ELEVATION)
            {
                // One sample every 5 minutes over a day: 24 * 60 / 5 = 288 slots.
                Number[] lineValues = new Number[288];
                Number[] timeValues = new Number[288];
                // Works on a clone so that advancing the calendar below does not change the shared
                // settings calendar.
                GregorianCalendar calendar =
                        (GregorianCalendar) viewModel
                                .getSettingsData()
                                .getValue()
                                .getCalendar()
                                .clone();
                // Hour and minute are zeroed, so sampling starts at the start of the settings day.
                calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                calendar.set(GregorianCalendar.MINUTE, 0);
                this.startTime = calendar.getTime().getTime();
                // minute runs 0, 5, …, 1435, which is 288 steps, and i = minute / 5 fills indices
                // 0 to 287, e.g. minute 1435 writes slot 287.
                for (int minute = 0; minute < 24*60 - 1; minute += 5)
                {
                    int i = minute/5;
                    float elevation = (float) MoonCalculator.getMoonCoordinates(
                            calendar,
                            viewModel.getSettingsData().getValue().getLatitude(),
                            viewModel.getSettingsData().getValue().getLongitude(),
                            100
                    ).altitude;
                    timeValues[i] = calendar.getTime().getTime();
                    lineValues[i] = elevation;
                    calendar.add(GregorianCalendar.MINUTE, 5);
                }
                // Taken after the last add, so the domain ends 5 minutes after the last sample, 24
                // hours after startTime.
                this.endTime = calendar.getTime().getTime();
                this.series = new SimpleXYSeries(
                        Arrays.asList(timeValues), Arrays.asList(lineValues),
                        getString(R.string.TagElevation)
                );
            }
            else if (this.plotKind == SunFragment.GraphMode.MOON_PHASE)
            {
                // Cloned for the same reason as in the elevation branch; time of day is left
                // unchanged here.
                GregorianCalendar calendar =
                        (GregorianCalendar) viewModel
                                .getSettingsData()
                                .getValue()
                                .getCalendar()
                                .clone();
                // The 365 daily samples start from the day this sets.
                calendar.set(GregorianCalendar.DAY_OF_YEAR, 0);
                // One sample per day for 365 days, whatever the length of the year.
                Number[] lineValues = new Number[365];
                Number[] timeValues = new Number[365];
                this.startTime = calendar.getTime().getTime();
                for (int day = 0; day < 365; day++)
                {
                    MoonCalculator.MoonCoordinates moonCoords =
                            MoonCalculator.getMoonCoordinates(
                            calendar,
                            viewModel.getSettingsData().getValue().getLatitude(),
                            viewModel.getSettingsData().getValue().getLongitude(),
                            100
                    );
                    timeValues[day] = calendar.getTime().getTime();
                    // Only the magnitude is plotted, so waxing and waning days with the same
                    // fraction show the same height on a 0 to 100 scale.
                    lineValues[day] = Math.abs(moonCoords.phase) * 100;
                    calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
                }
                // End of domain is one day after the last sample.
                this.endTime = calendar.getTime().getTime();
                this.series = new SimpleXYSeries(
                        Arrays.asList(timeValues), Arrays.asList(lineValues),
                        getString(R.string.TagMoonPhase)
                );
            }
            else
            {
                return null;
            }
            // Both graph branches end here; the result carries no information.
            return null;
        }

        /**
         * Never triggered, since doInBackground does not publish progress.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // no intermediate information
            return;
        }

        /**
         * Runs on the main thread before the worker starts: shows the calculating text and marks
         * the button for the outer plotType with a check icon and pressed state, clearing the
         * other button.
         */
        @Override
        protected void onPreExecute()
        {
            if (!isAdded()) {
                return;
            }
            infoText.setText(R.string.GraphCalculating);
            // Reads the fragment's current plotType rather than the task's parameter; both are the
            // same value when started from this fragment's handlers.
            switch (plotType)
            {
                case MOON_ELEVATION:
                    elevationButton.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_check, 0,0, 0
                    );
                    elevationButton.setPressed(true);
                    phaseButton.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0,0, 0
                    );
                    phaseButton.setPressed(false);
                    break;
                case MOON_PHASE:
                    elevationButton.setCompoundDrawablesWithIntrinsicBounds(
                            0, 0,0, 0
                    );
                    elevationButton.setPressed(false);
                    phaseButton.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_check, 0, 0, 0
                    );
                    phaseButton.setPressed(true);
                    break;
            }
        }

        /**
         * Runs on the main thread with the computed series and rebuilds the plot for it, including
         * axis titles, label formats, the range and the touch handler matching the graph kind.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(Integer result)
        {
            if (!isAdded()) {
                return;
            }
            infoText.setText("");

            // set domain boundaries
            graph.setDomainBoundaries(
                    startTime, endTime, BoundaryMode.FIXED
            );
            // These settings are applied for both graph kinds before the kind-specific setup.
            graph.getLegend().setDrawIconBackgroundEnabled(false);
            // Markers from a previous touch are removed, since they refer to the previous data.
            graph.removeMarkers();
            graph.getTitle().setVisible(false);
            graph.getTitle().pack();

            // plotKind is null when doInBackground returned early, which leads to the final else
            // and no redraw.
            if (plotKind == SunFragment.GraphMode.MOON_ELEVATION)
            {
                LineAndPointFormatter formatter = new LineAndPointFormatter(
                        Color.rgb(0, 191, 255),
                        null,
                        null,
                        null
                );
                // Removes the previous series so only the new one is plotted and searched by the
                // touch handler.
                graph.clear();
                graph.addSeries(series, formatter);
                graph.setUserRangeOrigin(0);
                // Fixed range covers every possible elevation, with the origin line at 0 marking
                // the horizon.
                graph.setRangeBoundaries(
                        -90, 90, BoundaryMode.FIXED
                );
                graph.getDomainTitle().setText(getString(R.string.TagTimeOfDay));
                graph.getRangeTitle().setText(getString(R.string.TagElevation));
                graph.getGraph()
                        .getRangeOriginLinePaint()
                        .setColor(Color.BLACK);
                // Bottom labels are x values in milliseconds, formatted as times of day through
                // the shared time format.
                graph.getGraph().getLineLabelStyle(
                        XYGraphWidget.Edge.BOTTOM).setFormat(
                                new Format() {
                                    @Override
                                    public StringBuffer format(Object obj,
                                                               StringBuffer toAppendTo,
                                                               FieldPosition pos) {
                                        Number num = (Number) obj;
                                        return SolarSettings.timeFormat.format(num, toAppendTo, pos);
                                    }

                                    @Override
                                    public Object parseObject(String source, ParsePosition pos) {
                                        // Parsing is not supported; only formatting is needed for
                                        // axis labels.
                                        return null;
                                    }
                                }
                        );
                // Left labels are whole degrees, e.g. 45.0 becomes "45°".
                graph.getGraph().getLineLabelStyle(
                        XYGraphWidget.Edge.LEFT).setFormat(
                        new DecimalFormat("##\u00B0")
                );
                // Replaces the touch handler on each run so touches use the readout that matches
                // the graph shown.
                graph.setOnTouchListener(this::onElevationGraphTouch);
            }
            else if (plotKind == SunFragment.GraphMode.MOON_PHASE)
            {
                LineAndPointFormatter formatter = new LineAndPointFormatter(
                        Color.rgb(0, 191, 255),
                        null,
                        null,
                        null
                );
                graph.clear();
                graph.addSeries(series, formatter);
                graph.setUserRangeOrigin(0);
                // Plotted values are already percentages, so the range is 0 to 100.
                graph.setRangeBoundaries(
                        0, 100, BoundaryMode.FIXED
                );
                graph.getDomainTitle().setText(getString(R.string.TagDayOfYear));
                graph.getRangeTitle().setText(getString(R.string.TagMoonPhase));
                graph.getGraph().getLineLabelStyle(
                        XYGraphWidget.Edge.BOTTOM).setFormat(
                        new Format() {
                            @Override
                            public StringBuffer format(Object obj,
                                                       StringBuffer toAppendTo,
                                                       FieldPosition pos) {
                                Number num = (Number) obj;
                                // Bottom labels are day timestamps in milliseconds, shown as short
                                // dates.
                                return SolarSettings.shortDateFormat.format(num, toAppendTo, pos);
                            }

                            @Override
                            public Object parseObject(String source, ParsePosition pos) {
                                return null;
                            }
                        }
                );
                graph.getGraph().getLineLabelStyle(
                        XYGraphWidget.Edge.LEFT).setFormat(
                        new Format() {
                            @Override
                            public StringBuffer format(Object obj,
                                                       StringBuffer toAppendTo,
                                                       FieldPosition pos) {
                                Number num = (Number) obj;
                                // intValue truncates rather than rounds, so a tick at 37.8 is
                                // labelled "37%".
                                String value = num.intValue() + "%";
                                return new StringBuffer(value);
                            }

                            @Override
                            public Object parseObject(String source, ParsePosition pos) {
                                return null;
                            }
                        }
                );
                // Installs the phase readout handler for this graph.
                graph.setOnTouchListener(this::onPhaseGraphTouch);
            }
            else
            {
                // No graph kind was computed, so the plot is left without a new series.
                return;
            }
            // Forces the new series, boundaries and formats to appear immediately.
            graph.redraw();

        }
    }

    /**
     * Shows a long snackbar anchored to the activity's content view; updateMoon uses it when the
     * moon image cannot be rendered after a retry.
     */
    public void showSnackbar(String message)
    {
        Snackbar bar = Snackbar.make(
                getActivity().findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG
        );
        bar.show();
    }
}
