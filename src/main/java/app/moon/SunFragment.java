/*
 * Shows the sun's data for the position and time held in a settings view model shared across the
 * activity: text fields for rise, set, twilight, blue and golden hour, day length, shadow ratio
 * and the season dates, plus a graph and a day/night map image. onCreateView inflates the layout,
 * caches the views, wires the buttons and subscribes showSunData to the settings LiveData. Each
 * settings update rewrites the text and starts two AsyncTasks: SunDataTask builds the series for
 * the selected graph in the background and sets up the plot on the UI thread, and DayMapTask
 * renders the map bitmap. The graphMode field is shared state: click handlers set it before
 * starting a task, and the task's onPreExecute reads it to mark the active button. The map object
 * is created in onCreateView and released in onDestroy.
 */
package app.moon;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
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
import com.tallenor.sunlocator.app.SettingsViewModel;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;
import com.google.android.material.snackbar.Snackbar;

import daynight.DayNightMap;

import astro.AzAlt;
import astro.JulianDate;
import astro.SunTimes;
import astro.SolarCalculator;
import astro.Seasons;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * The view fields are null until onCreateView has run, so showSunData, the click handlers and both
 * tasks depend on the view having been created first.
 */
public class SunFragment extends Fragment {

	/**
	 * Only DAY_ELEVATION, YEAR_SUNSET and DAY_DURATION have a branch in SunDataTask; for the two
	 * moon values no series is built.
	 */
	public enum GraphMode {DAY_ELEVATION, YEAR_SUNSET, DAY_DURATION, MOON_PHASE, MOON_ELEVATION};

	/**
	 * Taken from the activity's ViewModelProvider, so it holds the same settings instance that
	 * other fragments of that activity see.
	 */
	private SettingsViewModel viewModel;

	/**
	 * Starts at the daily elevation graph, so the first settings update draws that graph. Only the
	 * three click handlers change it, and later updates redraw whichever graph was last chosen.
	 */
	SunFragment.GraphMode graphMode = SunFragment.GraphMode.DAY_ELEVATION;

	/**
	 * Looked up by id from the inflated layout in onCreateView.
	 */
	ImageView dayNightImage;
	XYPlot sunGraph;
	TextView sunInfo;
	TextView graphInfo;
	Button elevationButton;
	Button sunsetButton;
	Button durationButton;
	/**
	 * Stays null if construction fails in onCreateView; DayMapTask and onDestroy check for that.
	 */
	DayNightMap dayNightMap;

	/**
	 * Kept so showSunData can look up its text views by id on each settings update.
	 */
	private View rootView = null;

	/**
	 * Fills every text view of the sun page from the given settings and restarts the graph and map
	 * tasks. It is called on each settings change. It returns without touching the views while no
	 * position is set, so earlier values stay on screen.
	 */
	private void showSunData(SolarSettings settings) {

		if (!settings.isLocationSet()) return;

		// Sun position at the settings' current time; its azimuth and converted elevation fill the
		// current-position fields and the shadow ratio.
		AzAlt sunPosition = SolarCalculator.calculate(settings.getCalendar(), settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));

		// Entry 0 is read as sunrise, 1 as transit (solar noon) and 2 as sunset. Each entry is
		// checked for null before use, and a null leaves that field on the "none" text.
		GregorianCalendar [] riseset = SunTimes.getRiseSetTimes(settings.getCalendar(), settings.getLatitude(), settings.getLongitude(),
				JulianDate.fromCalendar(settings.getCalendar()));

		// The first argument is a sun angle in degrees: -6, -12 and -18 give civil, nautical and
		// astronomical twilight, and +6 is used further down as the golden-hour limit. Index 0 of
		// each result is read as the morning time and index 1 as the evening time.
		GregorianCalendar [] twilight_civil = SunTimes.getTwilightTimes(-6, settings.getCalendar(), settings.getLatitude(), settings.getLongitude(),
				JulianDate.fromCalendar(settings.getCalendar()));

		GregorianCalendar [] twilight_nautical = SunTimes.getTwilightTimes(-12, settings.getCalendar(), settings.getLatitude(), settings.getLongitude(),
				JulianDate.fromCalendar(settings.getCalendar()));

		GregorianCalendar [] twilight_astronomical = SunTimes.getTwilightTimes(-18, settings.getCalendar(), settings.getLatitude(), settings.getLongitude(),
				JulianDate.fromCalendar(settings.getCalendar()));

		GregorianCalendar [] golden_hour = SunTimes.getTwilightTimes(6, settings.getCalendar(), settings.getLatitude(), settings.getLongitude(),
				JulianDate.fromCalendar(settings.getCalendar()));

		// Each window keeps the "none" text unless both of its end times exist.
		String blueHourMorning = getString(R.string.TagNone);
		String goldenHourMorning = getString(R.string.TagNone);
		String blueHourEvening = getString(R.string.TagNone);
		String goldenHourEvening = getString(R.string.TagNone);

		// Morning blue hour runs from civil dawn to sunrise; the evening one runs from sunset to
		// civil dusk.
		if (twilight_civil[0] != null && riseset[0] != null) {
			blueHourMorning = SolarSettings.timeFormat.format(twilight_civil[0].getTime()) + " - " + SolarSettings.timeFormat.format(riseset[0].getTime());
		}
		if (twilight_civil[1] != null && riseset[2] != null) {
			blueHourEvening = SolarSettings.timeFormat.format(riseset[2].getTime()) + " - " + SolarSettings.timeFormat.format(twilight_civil[1].getTime());
		}
		// Morning golden hour runs from sunrise until the sun reaches +6°, and the evening one
		// from the +6° crossing down to sunset.
		if (riseset[0] != null && golden_hour[0] != null){
			goldenHourMorning = SolarSettings.timeFormat.format(riseset[0].getTime()) + " - " + SolarSettings.timeFormat.format(golden_hour[0].getTime());
		}
		if (riseset[2] != null && golden_hour[1] != null){
			goldenHourEvening = SolarSettings.timeFormat.format(golden_hour[1].getTime()) + " - " + SolarSettings.timeFormat.format(riseset[2].getTime());
		}

		String sunriseInfo = getString(R.string.TagNone);
		if (riseset[0] != null) {
			// Shows the sunrise azimuth with one decimal, for example "06:12 [Azimuth: 87.3°]".
			// String.format uses the default locale, so the decimal separator can be a comma.
			AzAlt posSunrise = SolarCalculator.calculate(riseset[0], settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));
			sunriseInfo = SolarSettings.timeFormat.format(riseset[0].getTime()) + " [" + getString(R.string.MainAzimuth) + ": " + String.format("%.1f", posSunrise.getAzimuth()) + "°]";
		}

		String transitInfo = getString(R.string.TagNone);
		if (riseset[1] != null) {
			AzAlt posTransit = SolarCalculator.calculate(riseset[1], settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));
			// At transit the elevation is shown instead of the azimuth, using the 90-minus
			// conversion described further down.
			transitInfo = SolarSettings.timeFormat.format(riseset[1].getTime()) + " [" + getString(R.string.TagElevation) + ": " + String.format("%.1f", (90 - posTransit.getAltitude())) + "°]";
		}

		String sunsetInfo = getString(R.string.TagNone);
		if (riseset[2] != null) {
			AzAlt posSunset = SolarCalculator.calculate(riseset[2], settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));
			sunsetInfo = SolarSettings.timeFormat.format(riseset[2].getTime()) + " [" + getString(R.string.MainAzimuth) + ": " + String.format("%.1f", posSunset.getAzimuth()) + "°]";
		}

		// Each twilight field shows a single time, or the "none" text when that time is null.
		String civilDawnInfo = twilight_civil[0]==null?getString(R.string.TagNone):SolarSettings.timeFormat.format(twilight_civil[0].getTime());
		String civilDuskInfo = twilight_civil[1]==null?getString(R.string.TagNone):SolarSettings.timeFormat.format(twilight_civil[1].getTime());
		String nauticalDawnInfo = twilight_nautical[0]==null?getString(R.string.TagNone):SolarSettings.timeFormat.format(twilight_nautical[0].getTime());
		String nauticalDuskInfo = twilight_nautical[1]==null?getString(R.string.TagNone):SolarSettings.timeFormat.format(twilight_nautical[1].getTime());
		String astronomicalDawnInfo = twilight_astronomical[0]==null?getString(R.string.TagNone):SolarSettings.timeFormat.format(twilight_astronomical[0].getTime());
		String astronomicalDuskInfo = twilight_astronomical[1]==null?getString(R.string.TagNone):SolarSettings.timeFormat.format(twilight_astronomical[1].getTime());

		String durationInfo = getString(R.string.TagNone);
		if (riseset[0] != null && riseset[2] != null) {
			// If sunset comes out earlier than sunrise, a copy of sunset is moved one day later.
			// For example, sunrise 05:00 and sunset 01:30 give -3.5 h, then +24 h gives 20.5 h,
			// shown as "20h 30min". The clone keeps riseset[2] itself unchanged.
			long duration = riseset[2].getTimeInMillis() - riseset[0].getTimeInMillis();
			if (duration < 0){
				GregorianCalendar sunset = (GregorianCalendar)riseset[2].clone();
				sunset.add(GregorianCalendar.DAY_OF_YEAR, 1);
				duration = sunset.getTimeInMillis() - riseset[0].getTimeInMillis();
			}
			// Integer division drops seconds, so 45,030,000 ms becomes 750 min, shown as "12h
			// 30min".
			long durationMins = duration / 60000;
			durationInfo = durationMins / 60 + "h " + durationMins % 60 + "min";
		}

		// Stays "not visible" unless the sun is above the horizon, because cot(el) is not a shadow
		// length at zero or negative elevation.
		String shadowRatio = getString(R.string.TagNotVisible);
		// getAltitude() is treated as an angle from the zenith, so 90 minus it is the elevation above
		// the horizon. The same conversion is used for every elevation in this file.
		double el = (90 - sunPosition.getAltitude());
		if (el > 0) {
			// Object height to shadow length is 1 : cot(elevation). At 45° this shows "1:1.00",
			// and at 30° it shows "1:1.73".
			shadowRatio = "1:" + String.format("%.2f", 1 / Math.tan(Math.toRadians(el)));
		}

		// Uses the calendar year of the settings date. Either result may be null, and the field
		// then shows the "none" text.
		GregorianCalendar winter_solstice = Seasons.winterSolstice(settings.getCalendar().get(GregorianCalendar.YEAR), settings.getLatitude(), settings.getTimeZone());
		GregorianCalendar summer_solstice = Seasons.summerSolstice(settings.getCalendar().get(GregorianCalendar.YEAR), settings.getLatitude(), settings.getTimeZone());
		String winterSolsticeInfo = getString(R.string.TagNone);
		if (winter_solstice != null) {
			// The date is followed by a newline so that the day length appears on a second line of
			// the same text view.
			winterSolsticeInfo = SolarSettings.dateTimeFormat.format(winter_solstice.getTime()) + "\n";
			// Day length on the solstice, with the same next-day correction used for the current
			// day.
			GregorianCalendar[] riseset_winter = SunTimes.getRiseSetTimes(winter_solstice, settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));
			if (riseset_winter[0] != null && riseset_winter[2] != null){
				long dur = riseset_winter[2].getTimeInMillis() - riseset_winter[0].getTimeInMillis();
				if (dur < 0) {
					GregorianCalendar sunset = (GregorianCalendar)riseset_winter[2].clone();
					sunset.add(GregorianCalendar.DAY_OF_YEAR, 1);
					dur = sunset.getTimeInMillis() - riseset_winter[0].getTimeInMillis();
				}
				long durmin = dur / 60000;
				winterSolsticeInfo += getString(R.string.TagDayDuration) + ": " + durmin / 60 + "h " + durmin % 60 + "min";
			}
		}
		// Same steps as the winter solstice, for the summer solstice.
		String summerSolsticeInfo = getString(R.string.TagNone);
		if (summer_solstice != null) {
			summerSolsticeInfo = SolarSettings.dateTimeFormat.format(summer_solstice.getTime()) + "\n";
			GregorianCalendar[] riseset_summer = SunTimes.getRiseSetTimes(summer_solstice, settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));
			if (riseset_summer[0] != null && riseset_summer[2] != null){
				long dur = riseset_summer[2].getTimeInMillis() - riseset_summer[0].getTimeInMillis();
				if (dur < 0) {
					GregorianCalendar sunset = (GregorianCalendar)riseset_summer[2].clone();
					sunset.add(GregorianCalendar.DAY_OF_YEAR, 1);
					dur = sunset.getTimeInMillis() - riseset_summer[0].getTimeInMillis();
				}
				long durmin = dur / 60000;
				summerSolsticeInfo += getString(R.string.TagDayDuration) + ": " + durmin / 60 + "h " + durmin % 60 + "min";
			}
		}
		// Equinox dates for the same year, handled like the solstices above.
		GregorianCalendar spring_equinox = Seasons.springEquinox(settings.getCalendar().get(GregorianCalendar.YEAR), settings.getLatitude(), settings.getTimeZone());
		GregorianCalendar autumn_equinox = Seasons.autumnEquinox(settings.getCalendar().get(GregorianCalendar.YEAR), settings.getLatitude(), settings.getTimeZone());
		String springEquinoxInfo = getString(R.string.TagNone);
		if (spring_equinox != null) {
			springEquinoxInfo = SolarSettings.dateTimeFormat.format(spring_equinox.getTime()) + "\n";
			GregorianCalendar[] riseset_spring = SunTimes.getRiseSetTimes(spring_equinox, settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));
			if (riseset_spring[0] != null && riseset_spring[2] != null){
				long dur = riseset_spring[2].getTimeInMillis() - riseset_spring[0].getTimeInMillis();
				if (dur < 0) {
					GregorianCalendar sunset = (GregorianCalendar)riseset_spring[2].clone();
					sunset.add(GregorianCalendar.DAY_OF_YEAR, 1);
					dur = sunset.getTimeInMillis() - riseset_spring[0].getTimeInMillis();
				}
				long durmin = dur / 60000;
				springEquinoxInfo += getString(R.string.TagDayDuration) + ": " + durmin / 60 + "h " + durmin % 60 + "min";
			}
		}
		// Same as the spring equinox, for the autumn equinox.
		String autumnEquinoxInfo = getString(R.string.TagNone);
		if (autumn_equinox != null) {
			autumnEquinoxInfo = SolarSettings.dateTimeFormat.format(autumn_equinox.getTime()) + "\n";
			GregorianCalendar[] riseset_autumn = SunTimes.getRiseSetTimes(autumn_equinox, settings.getLatitude(), settings.getLongitude(), JulianDate.fromCalendar(settings.getCalendar()));
			if (riseset_autumn[0] != null && riseset_autumn[2] != null){
				long dur = riseset_autumn[2].getTimeInMillis() - riseset_autumn[0].getTimeInMillis();
				if (dur < 0) {
					GregorianCalendar sunset = (GregorianCalendar)riseset_autumn[2].clone();
					sunset.add(GregorianCalendar.DAY_OF_YEAR, 1);
					dur = sunset.getTimeInMillis() - riseset_autumn[0].getTimeInMillis();
				}
				long durmin = dur / 60000;
				autumnEquinoxInfo += getString(R.string.TagDayDuration) + ": " + durmin / 60 + "h " + durmin % 60 + "min";
			}
		}

		((TextView)(rootView.findViewById(R.id.sunrise))).setText(sunriseInfo);
		((TextView)(rootView.findViewById(R.id.sunset))).setText(sunsetInfo);
		((TextView)(rootView.findViewById(R.id.duration))).setText(durationInfo);
		((TextView)(rootView.findViewById(R.id.civilDawn))).setText(civilDawnInfo);
		((TextView)(rootView.findViewById(R.id.civilDusk))).setText(civilDuskInfo);
		((TextView)(rootView.findViewById(R.id.nauticalDawn))).setText(nauticalDawnInfo);
		((TextView)(rootView.findViewById(R.id.nauticalDusk))).setText(nauticalDuskInfo);
		((TextView)(rootView.findViewById(R.id.astronomicalDawn))).setText(astronomicalDawnInfo);
		((TextView)(rootView.findViewById(R.id.astronomicalDusk))).setText(astronomicalDuskInfo);
		((TextView)(rootView.findViewById(R.id.solarNoon))).setText(transitInfo);
		((TextView)(rootView.findViewById(R.id.currentSun))).setText(getString(R.string.SunPositionAt) + " " + SolarSettings.timeFormat.format(settings.getCalendar().getTime()));
		((TextView)(rootView.findViewById(R.id.currentAzimuth))).setText(String.format("%.1f", sunPosition.getAzimuth()) + "°");
		((TextView)(rootView.findViewById(R.id.currentElevation))).setText(String.format("%.1f", el) + "°");
		((TextView)(rootView.findViewById(R.id.shadowRatio))).setText(shadowRatio);
		((TextView)(rootView.findViewById(R.id.bluehourmorning))).setText(blueHourMorning);
		((TextView)(rootView.findViewById(R.id.bluehourevening))).setText(blueHourEvening);
		((TextView)(rootView.findViewById(R.id.goldenhourmorning))).setText(goldenHourMorning);
		((TextView)(rootView.findViewById(R.id.goldenhourevening))).setText(goldenHourEvening);
		((TextView)(rootView.findViewById(R.id.winterSolstice))).setText(winterSolsticeInfo);
		((TextView)(rootView.findViewById(R.id.summerSolstice))).setText(summerSolsticeInfo);
		((TextView)(rootView.findViewById(R.id.springEquinox))).setText(springEquinoxInfo);
		((TextView)(rootView.findViewById(R.id.autumnEquinox))).setText(autumnEquinoxInfo);

		// Listeners are attached here and not in onCreateView, so the buttons only respond once
		// data has been shown for a set position.
		elevationButton.setOnClickListener(this::onElevationClick);
		// setOnClickListener replaces any earlier listener, so repeated settings updates do not
		// stack click handlers.
		sunsetButton.setOnClickListener(this::onSunsetClick);
		durationButton.setOnClickListener(this::onDurationClick);
		// A new task is needed for each update because an AsyncTask instance can be executed only
		// once; graphMode keeps the user's chosen graph across updates.
		new SunDataTask().execute(graphMode);

		// Re-renders the day/night map for the new date and time off the UI thread.
		new DayMapTask().execute(settings.getCalendar());
	}

	/**
	 * Returning true consumes the touch, so the button's own click handling does not run. The
	 * click is raised through performClick instead, once when the finger lifts, which invokes the
	 * listener set in showSunData.
	 */
	private boolean onElevationTouch(View v, MotionEvent e){
		if (e.getAction() == MotionEvent.ACTION_UP) elevationButton.performClick();
		return true;
	}

	/**
	 * Same pattern as onElevationTouch, for the sunset-graph button.
	 */
	private boolean onSunsetTouch(View v, MotionEvent e){
		if (e.getAction() == MotionEvent.ACTION_UP) sunsetButton.performClick();
		return true;
	}

	/**
	 * Same pattern as onElevationTouch, for the day-length button.
	 */
	private boolean onDurationTouch(View v, MotionEvent e){
		if (e.getAction() == MotionEvent.ACTION_UP) durationButton.performClick();
		return true;
	}

	/**
	 * Casts the host to MainActivity2, so this fragment must be hosted by that activity or the
	 * cast throws. The same holds for the camera, map and topo handlers.
	 */
	private void onDayNightClick(View v){
		((MainActivity2)getActivity()).openDayNightView();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		// Looks up the settings view model in the activity scope, so the same settings are shared
		// with the activity's other fragments.
		super.onCreateView(inflater, container, savedInstanceState);
		viewModel =
				new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_sun, container, false);

		dayNightImage = rootView.findViewById(R.id.daynightimage);
		sunGraph = rootView.findViewById(R.id.sunGraph);
		sunInfo = rootView.findViewById(R.id.sunInfo);
		graphInfo = rootView.findViewById(R.id.graphInfo);
		elevationButton = rootView.findViewById(R.id.button15);
		sunsetButton = rootView.findViewById(R.id.button16);
		durationButton = rootView.findViewById(R.id.button17);

		// Only touch listeners are set here. Click listeners come later in showSunData, so a tap
		// does nothing until data has been shown once.
		elevationButton.setOnTouchListener((v, e) -> this.onElevationTouch(v, e));
		sunsetButton.setOnTouchListener((v, e) -> this.onSunsetTouch(v, e));
		durationButton.setOnTouchListener((v, e) -> this.onDurationTouch(v, e));

		// The observer is tied to the view lifecycle, so updates stop when the view is destroyed
		// and showSunData never writes to a stale rootView. When the view starts, LiveData
		// delivers the latest value if one is set.
		viewModel.getSettingsData().observe(
				getViewLifecycleOwner(),
				this::showSunData
		);
		// Building the map can run out of memory. In that case there is one retry after
		// System.gc(), and if the retry also fails a snackbar is shown. Other exceptions are only
		// printed. In both failure cases dayNightMap stays null and no map is drawn.
		try {
			dayNightMap = new DayNightMap(requireContext());
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oom){
			System.gc();
			try {
				dayNightMap = new DayNightMap(requireContext());
			} catch (OutOfMemoryError oom2){
				oom2.printStackTrace();
				showMessage("Out of Memory: Can't show Day/Night Map");
			}
		}
		// Tapping the map image asks the activity to open the full day/night view.
		dayNightImage.setOnClickListener(v -> onDayNightClick(v));


		// These three buttons open the camera, map and topographic views for the Sun.
		rootView.findViewById(R.id.buttonStartCameraActivity).setOnClickListener((v) -> onCameraClick(v));
		rootView.findViewById(R.id.buttonStartMapActivity).setOnClickListener((v) -> onMapClick(v));
		rootView.findViewById(R.id.buttonStartTopoActivity).setOnClickListener((v) -> onTopoClick(v));
		return rootView;
	}

	private void onCameraClick(View v){
		((MainActivity2)getActivity()).openCameraView(SolarSettings.CelestialBody.Sun);
	}

	private void onMapClick(View v){
		((MainActivity2)getActivity()).openMapsView(SolarSettings.CelestialBody.Sun);
	}

	private void onTopoClick(View v){
		((MainActivity2)getActivity()).openTopoView(SolarSettings.CelestialBody.Sun);
	}

	/**
	 * graphMode is set before execute because the new task's onPreExecute reads the field to
	 * decide which button to mark.
	 */
	public void onSunsetClick(View view) {
		graphInfo.setText("");
		graphMode = SunFragment.GraphMode.YEAR_SUNSET;
		new SunDataTask().execute(graphMode);
	}

	/**
	 * The snackbar is anchored to the activity's content view, so getActivity() must be non-null
	 * when this runs.
	 */
	public void showMessage(String message){
		Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Renders the day/night bitmap on a background thread and sets it on the image view on the UI
	 * thread.
	 */
	private class DayMapTask extends AsyncTask<GregorianCalendar, Integer, Integer>{

		/**
		 * Passes the rendered image from doInBackground to onPostExecute; the Integer result is
		 * always null and goes unused.
		 */
		Bitmap bitmap = null;

		@Override
		protected Integer doInBackground(GregorianCalendar... dates) {
			// Only the first calendar passed to execute is used.
			GregorianCalendar date = dates[0];
			try {
				// Uses the same single retry after System.gc() as the map construction in
				// onCreateView.
				if (dayNightMap != null)
					bitmap = dayNightMap.render(date);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError oom){
				System.gc();
					try {
						if (dayNightMap != null)
							bitmap = dayNightMap.render(date);
					} catch (OutOfMemoryError oom2){
						oom2.printStackTrace();
						showMessage("Out of Memory: Can't show Day/Night Map");
					}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer integer) {
			// If rendering failed, bitmap is null and the previous image is left in place.
			if (bitmap != null) dayNightImage.setImageBitmap(bitmap);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPreExecute() {

		}
	}

	/**
	 * Computes one graph per run. Results travel from doInBackground to onPostExecute through the
	 * fields below, not through the Integer result.
	 */
	private class SunDataTask extends AsyncTask<SunFragment.GraphMode, Integer, Integer> {
		/**
		 * Holds the main series for the selected graph. sunsetSeries is filled only for
		 * YEAR_SUNSET.
		 */
		SimpleXYSeries series;
		SimpleXYSeries sunsetSeries;

		/**
		 * Domain bounds in epoch milliseconds, the same unit as the x values of every series.
		 */
		Number xmin;
		Number xmax;

		/**
		 * The mode this run computed. It is kept separately because the fragment's graphMode can
		 * change while the task is still running.
		 */
		SunFragment.GraphMode plotmode;

		@Override
		protected Integer doInBackground(SunFragment.GraphMode... mode) {
			// A detached fragment cannot reach its view model or strings, so the task stops early
			// and leaves the series null.
			if (!isAdded()) return null;
			plotmode = mode[0];
			if (mode[0] == SunFragment.GraphMode.DAY_ELEVATION) {
				// Uses 288 samples, one every 5 minutes over 24 hours (288 × 5 = 1440). The loop
				// runs for t = 0, 5, …, 1435, which gives indices 0 to 287.
				Number[] data_x = new Number[288];
				Number[] data_y = new Number[288];
				// The clone lets the loop step through time without changing the calendar held in
				// the settings.
				GregorianCalendar cal = (GregorianCalendar)viewModel.getSettingsData().getValue().getCalendar().clone();
				// Starts at 00:00 of the settings date. Seconds and milliseconds keep whatever
				// values they had.
				cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
				cal.set(GregorianCalendar.MINUTE, 0);
				xmin = cal.getTime().getTime();
				for (int t = 0; t < 1439; t=t+5) {
					AzAlt sunPosition = SolarCalculator.calculate(cal, viewModel.getSettingsData().getValue().getLatitude(), viewModel.getSettingsData().getValue().getLongitude(), JulianDate.fromCalendar(cal));
					float el = (float) (90 - sunPosition.getAltitude());
					int index = t / 5;
					// Each sample pairs the time as epoch milliseconds with the elevation in
					// degrees.
					data_x[index] = cal.getTime().getTime();
					data_y[index] = el;
					cal.add(GregorianCalendar.MINUTE, 5);
				}
				// After the last step the calendar is 24 hours past the start, so the domain
				// covers the whole day.
				xmax = cal.getTime().getTime();

				series = new SimpleXYSeries(Arrays.asList(data_x), Arrays.asList(data_y), SunFragment.this.getString(R.string.TagElevation));
			} else if (mode[0] == SunFragment.GraphMode.YEAR_SUNSET) {
				GregorianCalendar cal = (GregorianCalendar) viewModel.getSettingsData().getValue().getCalendar().clone();
				// From the day set here, the calendar is stepped one day at a time to collect 365
				// daily samples.
				cal.set(GregorianCalendar.DAY_OF_YEAR, 0);
				Number[] data_x = new Number[365];
				Number[] data_sunrise_y = new Number[365];
				Number[] data_sunset_y = new Number[365];
				xmin = cal.getTime().getTime();
				for (int t = 0; t < 365; t++) {
					GregorianCalendar[] times = SunTimes.getRiseSetTimes(cal, viewModel.getSettingsData().getValue().getLatitude(), viewModel.getSettingsData().getValue().getLongitude(), JulianDate.fromCalendar(cal));
					// Times become fractional hours, so 6:45 gives 6 + 45/60 = 6.75. A missing
					// sunrise becomes -1 and a missing sunset becomes 25, both outside the fixed
					// 0–24 range set in onPostExecute.
					float sunrise = times[0] != null ? (float)times[0].get(GregorianCalendar.HOUR_OF_DAY) + (float)times[0].get(GregorianCalendar.MINUTE) / 60 : -1;
					float sunset = times[2] != null ? (float)times[2].get(GregorianCalendar.HOUR_OF_DAY) + (float)times[2].get(GregorianCalendar.MINUTE) / 60 : 25;
					data_x[t] = cal.getTime().getTime();
					data_sunrise_y[t] = sunrise;
					data_sunset_y[t] = sunset;
					cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
				}
				xmax = cal.getTime().getTime();
				// Sunrise and sunset series share the same x values, one date per day.
				series = new SimpleXYSeries(Arrays.asList(data_x), Arrays.asList(data_sunrise_y), SunFragment.this.getString(R.string.GraphSunriseTitle));
				sunsetSeries = new SimpleXYSeries(Arrays.asList(data_x), Arrays.asList(data_sunset_y), SunFragment.this.getString(R.string.GraphSunsetTitle));
			} else if (mode[0] == SunFragment.GraphMode.DAY_DURATION) {
				GregorianCalendar cal = (GregorianCalendar) viewModel.getSettingsData().getValue().getCalendar().clone();
				cal.set(GregorianCalendar.DAY_OF_YEAR, 0);
				Number[] data_x = new Number[365];
				Number[] data_y = new Number[365];
				xmin = cal.getTime().getTime();
				for (int t = 0; t < 365; t++) {
					GregorianCalendar[] times = SunTimes.getRiseSetTimes(cal, viewModel.getSettingsData().getValue().getLatitude(), viewModel.getSettingsData().getValue().getLongitude(), JulianDate.fromCalendar(cal));
					// Rise and set are converted to minutes since midnight, with 0 used when the
					// time is missing.
					long sunrise = times[0] != null ? times[0].get(GregorianCalendar.HOUR_OF_DAY) * 60 + times[0].get(GregorianCalendar.MINUTE) : 0;
					long sunset = times[2] != null ? times[2].get(GregorianCalendar.HOUR_OF_DAY) * 60 + times[2].get(GregorianCalendar.MINUTE) : 0;
					long duration = 0;
					if (times[0] != null && times[2] != null) {
						// When sunset is earlier than sunrise, the day wraps past midnight. For
						// example, sunrise 1380 (23:00) and sunset 60 (01:00) give 60 + (1440 -
						// 1380) = 120 minutes. A normal day of 360 to 1080 gives 720.
						duration = sunrise < sunset ? sunset - sunrise : sunset + (1440 - sunrise);
					} else if (times[0] == null && times[2] != null) {
						duration = sunset;
					} else if (times[0] != null && times[2] == null) {
						duration = 1440 - sunrise;
					} else {
						// No sunrise and no sunset: polar night or midnight sun
						AzAlt sunpos = SolarCalculator.calculate(cal, viewModel.getSettingsData().getValue().getLatitude(), viewModel.getSettingsData().getValue().getLongitude(), JulianDate.fromCalendar(cal));
						float el = (float) (90 - sunpos.getAltitude());
						// The elevation at the sampled time of day decides between 0 and 24 hours
						// of daylight.
						if (el < 0) duration = 0;
						else duration = 1440;
					}
					data_x[t] = cal.getTime().getTime();
					// Stored in hours, so 750 minutes becomes 12.5.
					data_y[t] = (float) duration / 60;
					cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
				}
				xmax = cal.getTime().getTime();

				series = new SimpleXYSeries(Arrays.asList(data_x), Arrays.asList(data_y), SunFragment.this.getString(R.string.TagDayDuration));
			}
			// The result is unused; the data is handed over in the fields.
			return null;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Integer integer) {
			// The fragment may have been detached while the work ran, and its views and strings
			// are then no longer usable.
			if (!isAdded()) return;
			graphInfo.setText("");
			// Fixes the x axis to exactly the computed span.
			sunGraph.setDomainBoundaries(xmin, xmax, BoundaryMode.FIXED);
			sunGraph.getLegend().setDrawIconBackgroundEnabled(false);
			// Clears the markers left by an earlier touch on the previous graph.
			sunGraph.removeMarkers();

			sunGraph.getTitle().setVisible(false);
			sunGraph.getTitle().pack();

			// Each branch clears the plot, adds its series, fixes the y range, sets axis titles
			// and label formats, and installs its own touch listener, which replaces the previous
			// graph's listener.
			if (plotmode == SunFragment.GraphMode.DAY_ELEVATION) {
				LineAndPointFormatter srs1 = new LineAndPointFormatter(
						Color.rgb(233, 131, 36), null, null, null);
				sunGraph.clear();
				sunGraph.addSeries(series, srs1);
				// The range is -90° to 90° with the origin at 0, so the black origin line marks
				// the horizon.
				sunGraph.setUserRangeOrigin(0);
				sunGraph.setRangeBoundaries(-90, 90, BoundaryMode.FIXED);
				sunGraph.getDomainTitle().setText(SunFragment.this.getString(R.string.TagTimeOfDay));
				sunGraph.getRangeTitle().setText(SunFragment.this.getString(R.string.TagElevation));
				sunGraph.getGraph().getRangeOriginLinePaint().setColor(Color.BLACK);
				// Bottom labels are epoch milliseconds formatted as a time of day.
				sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
					@Override
					public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
						Number millis = (Number) o;
						return SolarSettings.timeFormat.format(millis, stringBuffer, fieldPosition);
					}

					@Override
					public Object parseObject(String s, ParsePosition parsePosition) {
						return null;
					}
				});
				// Left labels are elevation in whole degrees.
				sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("##°"));
				sunGraph.setOnTouchListener((v, event) -> onElevationGraphTouch(v, event));
			} else if (plotmode == SunFragment.GraphMode.YEAR_SUNSET) {
				LineAndPointFormatter sunrisefmt = new LineAndPointFormatter(
						Color.rgb(233, 131, 36), null, null, null);
				LineAndPointFormatter sunsetfmt = new LineAndPointFormatter(
						Color.rgb(0, 191, 255), null, null, null);
				sunGraph.clear();
				sunGraph.addSeries(sunsetSeries, sunsetfmt);
				sunGraph.addSeries(series, sunrisefmt);
				sunGraph.setUserRangeOrigin(0);
				// The y axis is fixed to hours 0 to 24, which hides the -1 and 25 placeholder
				// values.
				sunGraph.setRangeBoundaries(0, 24, BoundaryMode.FIXED);

				sunGraph.getDomainTitle().setText(SunFragment.this.getString(R.string.TagDayOfYear));
				sunGraph.getRangeTitle().setText(SunFragment.this.getString(R.string.TagTimeOfDay));
				// Bottom labels are epoch milliseconds formatted as dates.
				sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
					@Override
					public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
						Number millis = (Number) o;
						return SolarSettings.dateFormat.format(millis, stringBuffer, fieldPosition);
					}

					@Override
					public Object parseObject(String s, ParsePosition parsePosition) {
						return null;
					}
				});
				// Fractional hours are shown as h:mm, with the minutes truncated. For example,
				// 6.75 becomes "6:45" and 12.999 becomes "12:59".
				sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new Format() {
					@Override
					public StringBuffer format(Object number, StringBuffer buffer, FieldPosition pos) {
						double val = ((Number) number).doubleValue();
						int hrs = (int) val;
						int min = (int) ((val - hrs) * 60);
						String time = hrs + ":" + new DecimalFormat("00").format(min);
						return new StringBuffer(time);
					}

					@Override
					public Object parseObject(String s, ParsePosition parsePosition) {
						return null;
					}
				});

				// The sunset graph listener consumes touches but marks no point.
				sunGraph.setOnTouchListener((v, event) -> onSunsetGraphTouch(v, event));
			} else if (plotmode == SunFragment.GraphMode.DAY_DURATION) {
				LineAndPointFormatter series1Format = new LineAndPointFormatter(
						Color.rgb(204, 0, 0), null, null, null);
				sunGraph.clear();
				sunGraph.addSeries(series, series1Format);
				// Day length in hours is drawn on the same 0–24 scale as the sunset graph.
				sunGraph.setUserRangeOrigin(0);
				sunGraph.setRangeBoundaries(0, 24, BoundaryMode.FIXED);
				sunGraph.getDomainTitle().setText(SunFragment.this.getString(R.string.TagDayOfYear));
				sunGraph.getRangeTitle().setText(SunFragment.this.getString(R.string.TagDayDuration));
				sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
					@Override
					public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
						Number millis = (Number) o;
						return SolarSettings.dateFormat.format(millis, stringBuffer, fieldPosition);
					}

					@Override
					public Object parseObject(String s, ParsePosition parsePosition) {
						return null;
					}
				});
				// Uses the same h:mm label format as the sunset graph, so a value of 14.25 reads
				// "14:15".
				sunGraph.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new Format() {
					@Override
					public StringBuffer format(Object number, StringBuffer buffer, FieldPosition pos) {
						double val = ((Number) number).doubleValue();
						int hrs = (int) val;
						int min = (int) ((val - hrs) * 60);
						String time = hrs + ":" + new DecimalFormat("00").format(min);
						return new StringBuffer(time);
					}

					@Override
					public Object parseObject(String s, ParsePosition parsePosition) {
						return null;
					}
				});

				sunGraph.setOnTouchListener((v, event) -> onDurationGraphTouch(v, event));
			} else return;


			// The new series, bounds and formats take effect only when the plot is redrawn.
			sunGraph.redraw();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		// Marks the data point closest to the touched position and shows its time and elevation
		private boolean onElevationGraphTouch(View v, MotionEvent e){
			// Only a finger press is acted on; every other event is consumed without a change.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				PointF touchPoint = new PointF(e.getX(), e.getY());
				Pair<Integer, XYSeries> closest = null;
				// A touch outside the plot area leaves closest null, so the markers and readout
				// are cleared.
				if (sunGraph.containsPoint(touchPoint.x, touchPoint.y)) {
					Number x = sunGraph.getXVal(touchPoint);
					Number y = sunGraph.getYVal(touchPoint);
					double distx = 0;
					double disty = 0;

					// Every registered series is searched; the elevation graph has one.
					for (SeriesBundle sb : sunGraph.getRegistry().getSeriesAndFormatterList()) {
						XYSeries series = (XYSeries) sb.getSeries();
						for (int i = 0; i < series.size(); i++) {
							Number ix = series.getX(i);
							Number iy = series.getY(i);

							if (ix == null || iy == null)
								continue;

							// Distances along x and along y between the touch value and the
							// sample, as computed by Region.measure.
							double ax = Region.measure(x, ix).doubleValue();
							double ay = Region.measure(y, iy).doubleValue();

							// The point with the smallest x distance wins. On an exact x tie, a
							// point replaces the current one only if it is nearer in y and lies at
							// or above the touched y value.
							if (closest == null) {
								closest = new Pair<>(i, series);
								distx = ax;
								disty = ay;
							} else if (ax < distx) {
								closest = new Pair<>(i, series);
								distx = ax;
								disty = ay;
							} else if (ax == distx) {
								if (ay < disty && iy.doubleValue() >= y.doubleValue()) {
									closest = new Pair<>(i, series);
									distx = ax;
									disty = ay;
								}
							}
						}
					}
				}
				if (closest == null) {
					graphInfo.setText("");
					sunGraph.removeMarkers();
				} else {
					sunGraph.removeMarkers();
					// One horizontal and one vertical marker cross at the chosen sample.
					sunGraph.addMarker(new YValueMarker(closest.second.getY(closest.first), ""));
					sunGraph.addMarker(new XValueMarker(closest.second.getX(closest.first), ""));
					// The readout shows the sample's time and its elevation formatted with
					// "##.#°", so 23.456 reads "23.5°".
					graphInfo.setText(SunFragment.this.getString(R.string.GraphInfo1_Time) + ": " + SolarSettings.timeFormat.format(closest.second.getX(closest.first)) + " " + SunFragment.this.getString(R.string.TagElevation) + ": " + new DecimalFormat("##.#°").format(closest.second.getY(closest.first)));
				}
				sunGraph.redraw();
			}
			return true;
		}

		/**
		 * Consumes all touches on the sunset graph without showing a readout.
		 */
		private static boolean onSunsetGraphTouch(View v, MotionEvent event) {
			return true;
		}

		@Override
		protected void onPreExecute() {
			// Shows a "calculating" text while the background work runs; onPostExecute clears it.
			if (!isAdded()) return;
			graphInfo.setText(R.string.GraphCalculating);

			// Reads the fragment's graphMode rather than this task's argument. Every caller passes
			// graphMode, so the two match. The chosen button gets the check icon and is held
			// pressed, while the others are cleared. Any other mode leaves the buttons as they
			// were.
			switch (graphMode) {
				case DAY_ELEVATION:
					elevationButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
					elevationButton.setPressed(true);
					sunsetButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					sunsetButton.setPressed(false);
					durationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					durationButton.setPressed(false);
					break;
				case YEAR_SUNSET:
					elevationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					elevationButton.setPressed(false);
					sunsetButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
					sunsetButton.setPressed(true);
					durationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					durationButton.setPressed(false);
					break;
				case DAY_DURATION:
					elevationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					elevationButton.setPressed(false);
					sunsetButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					sunsetButton.setPressed(false);
					durationButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
					durationButton.setPressed(true);
					break;
			}
		}

		// Marks the data point closest to the touched position and shows its date and day length
		private boolean onDurationGraphTouch(View v, MotionEvent event) {
			// Works like onElevationGraphTouch, with the same point-selection rule; only the
			// readout differs.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				PointF touchPoint = new PointF(event.getX(), event.getY());
				Pair<Integer, XYSeries> closest = null;
				if (sunGraph.containsPoint(touchPoint.x, touchPoint.y)) {
		            Number x = sunGraph.getXVal(touchPoint);
		            Number y = sunGraph.getYVal(touchPoint);
		            double distx = 0;
		            double disty = 0;

		            for (SeriesBundle sb : sunGraph.getRegistry().getSeriesAndFormatterList()) {
		            	XYSeries series = (XYSeries) sb.getSeries();
		            	for (int i = 0; i < series.size(); i++) {
		            		Number ix = series.getX(i);
		            		Number iy = series.getY(i);

		            		if (ix == null || iy == null)
		            			continue;

		            		double ax = Region.measure(x, ix).doubleValue();
		            		double ay = Region.measure(y, iy).doubleValue();

		            		if (closest == null) {
		            			closest = new Pair<>(i, series);
		            			distx = ax;
		            			disty = ay;
		            		} else if (ax < distx) {
		            			closest = new Pair<>(i, series);
		            			distx = ax;
		            			disty = ay;
		            		} else if (ax == distx) {
		            			if (ay < disty && iy.doubleValue() >= y.doubleValue()) {
		            				closest = new Pair<>(i, series);
		                			distx = ax;
		                			disty = ay;
		                		}
		            		}
		            	}
		            }
				}
	            if (closest == null) {
	            	graphInfo.setText("");
	            	sunGraph.removeMarkers();
	            } else {
	            	sunGraph.removeMarkers();
	            	sunGraph.addMarker(new YValueMarker(closest.second.getY(closest.first), ""));
	            	sunGraph.addMarker(new XValueMarker(closest.second.getX(closest.first), ""));
	            	// Day length in hours is converted to h:mm, so 14.25 becomes "14:15".
	            	double dur = closest.second.getY(closest.first).doubleValue();
	            	int hrs = (int) dur;
	            	int min = (int) ((dur - hrs) * 60);
	            	String duration = hrs + ":" + new DecimalFormat("00").format(min);
	            	// The readout shows the sample's date in short form followed by the day
	            	// length.
	            	graphInfo.setText(SolarSettings.shortDateFormat.format(closest.second.getX(closest.first)) + " " + SunFragment.this.getString(R.string.TagDayDuration) + ": " + duration);
	            }
	            sunGraph.redraw();
	        }
			return true;
		}
	}

	/**
	 * Switches back to the daily elevation graph and recomputes it; the mode is set before execute
	 * for onPreExecute.
	 */
	public void onElevationClick(View view) {
		graphInfo.setText("");
		graphMode = SunFragment.GraphMode.DAY_ELEVATION;
		new SunDataTask().execute(graphMode);
	}

	/**
	 * Switches to the yearly day-length graph and recomputes it, with the mode set before execute.
	 */
	public void onDurationClick(View view) {
		graphInfo.setText("");
		graphMode = SunFragment.GraphMode.DAY_DURATION;
		new SunDataTask().execute(graphMode);
	}

	@Override
	public void onDestroy() {
		// The map's resources are released here; the null check covers a failed construction in
		// onCreateView.
		super.onDestroy();
		if (dayNightMap != null){
			dayNightMap.release();
		}
	}
}
