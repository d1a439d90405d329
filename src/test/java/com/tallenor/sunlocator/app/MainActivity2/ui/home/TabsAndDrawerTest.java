/*
 * Tests the sun and moon tabs and the navigation drawer. The tabs start at Zurich at noon on 21
 * June 2021, and their expected texts are computed with the same astro classes and formats the
 * screen uses, plus a few fixed anchors. The sun graph is measured, laid out and drawn once before
 * a touch at its centre is read out. Drawer items either start their activity, or say that a
 * position must be set first.
 */
package com.tallenor.sunlocator.app.MainActivity2.ui.home;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.XYPlot;
import com.google.android.material.navigation.NavigationView;
import com.tallenor.sunlocator.app.CameraActivity.CameraActivity;
import com.tallenor.sunlocator.app.HelpActivity.HelpActivity;
import com.tallenor.sunlocator.app.MapActivity.MapsActivity;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.app.SunTopo.TopoActivity;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SunTimes;
import astro.SolarCalculator;
import astro.Seasons;

import static com.tallenor.sunlocator.app.MainActivity2.ui.home.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabsAndDrawerTest {

    /**
     * The same coordinates as the position line used to start the screen.
     */
    private static final double LAT = 47.3769, LON = 8.5417;

    /** The main screen at Zurich on 2021-06-21 12:00 local time. */
    private static MainScreen zurichAtMidsummerNoon() throws Exception {
        MainScreen screen = new MainScreen("Zurich;47.3769;8.5417;Europe/Zurich");
        GregorianCalendar date = screen.settings().getCalendar();
        // Built in the settings' zone so that 12:00 is local noon; clear() removes the current
        // time's fields first.
        GregorianCalendar noon = new GregorianCalendar(date.getTimeZone());
        noon.clear();
        noon.set(2021, Calendar.JUNE, 21, 12, 0);
        screen.model().setDate(noon);
        // Settles so background calculations for the new date have posted their results.
        MainScreen.settle();
        return screen;
    }

    @Test
    public void theSunTabShowsTheDayTwilightsAndSeasonsAndReadsOutTheGraph() throws Exception {
        MainScreen screen = zurichAtMidsummerNoon();
        View sun = screen.home().sunFragment.getView();
        GregorianCalendar noon = screen.settings().getCalendar();
        // Expected values come from the same library calls, so only formatting and wiring are
        // compared, apart from the fixed anchors below.
        JulianDate jd = JulianDate.fromCalendar(noon);

        GregorianCalendar[] riseSet = SunTimes.getRiseSetTimes(noon, LAT, LON, jd);
        AzAlt atRise = SolarCalculator.calculate(riseSet[0], LAT, LON, jd);
        assertEquals(SolarSettings.timeFormat.format(riseSet[0].getTime()) + String.format(" [Azimuth: %.1f°]", atRise.getAzimuth()),
                text(sun, R.id.sunrise));
        // A fixed anchor that also catches a wrong result from the library itself.
        assertTrue(text(sun, R.id.sunrise), text(sun, R.id.sunrise).startsWith("05:29"));
        // -6° gives the civil twilight, and index 1 of the result is the dusk.
        assertEquals(SolarSettings.timeFormat.format(SunTimes.getTwilightTimes(-6, noon, LAT, LON, jd)[1].getTime()),
                text(sun, R.id.civilDusk));
        // a short astronomical night: the sun sinks to 19.2° below the horizon
        assertTrue(text(sun, R.id.astronomicalDawn), text(sun, R.id.astronomicalDawn).startsWith("02:"));
        GregorianCalendar solstice = Seasons.summerSolstice(2021, LAT, noon.getTimeZone());
        // Matches only the first minute digit of the 15-hour day length.
        assertTrue(text(sun, R.id.summerSolstice), text(sun, R.id.summerSolstice).startsWith(SolarSettings.dateTimeFormat.format(solstice.getTime()) + "\nDay length: 15h 5"));

        XYPlot graph = sun.findViewById(R.id.sunGraph);
        // drawn once at a size, as the screen draws it
        graph.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        graph.layout(0, 0, 1000, 600);
        graph.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)));
        // The grid rectangle is only known after the draw above.
        RectF plot = graph.getGraph().getGridRect();
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, plot.centerX(), plot.centerY(), 0));
        String readOut = text(sun, R.id.graphInfo);
        // Noon in the middle of the plot reads about 11 or 12 o'clock, at an elevation in the
        // sixties.
        assertTrue(readOut, readOut.matches("Time: 1[12]:\\d\\d Elevation: 6\\d(\\.\\d)?°"));
        // The move happens at the same point, so the tap must still click exactly once.
        assertEquals(1, clicksOfATap(sun.findViewById(R.id.button15)));
    }

    /** How often a tap on a graph mode button (down, move, up) clicks it. */
    private static int clicksOfATap(View button) {
        // A one-element array so the lambda can count.
        int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        return clicks[0];
    }

    @Test
    public void theMoonTabShowsPhaseRiseAndSet() throws Exception {
        MainScreen screen = zurichAtMidsummerNoon();
        // Page 1 is the moon tab; false switches without an animation, so settle can follow right
        // away.
        screen.home().getView().<androidx.viewpager2.widget.ViewPager2>findViewById(R.id.pager).setCurrentItem(1, false);
        MainScreen.settle();
        View moon = screen.home().moonFragment.getView();
        GregorianCalendar noon = screen.settings().getCalendar();

        double phase = MoonCalculator.getMoonCoordinates(noon, LAT, LON, 100).phase;
        // A negative phase is waning. For example, -0.42 is expected to read "42% (waning)".
        assertEquals(String.format("%.0f%% (%s)", Math.abs(phase) * 100, phase < 0 ? "waning" : "waxing"), text(moon, R.id.moonPhase));
        MoonCalculator.MoonRiseSet riseSet = MoonCalculator.getMoonRiseSet(noon, LAT, LON, 100);
        assertTrue(text(moon, R.id.moonRise), text(moon, R.id.moonRise).startsWith(SolarSettings.timeFormat.format(riseSet.rise.getTime())));
        assertTrue(text(moon, R.id.moonSet), text(moon, R.id.moonSet).startsWith(SolarSettings.timeFormat.format(riseSet.set.getTime())));
        assertEquals(1, clicksOfATap(moon.findViewById(R.id.button33)));
    }

    /**
     * Opens a drawer item and returns the class name of the activity it started, or null if it
     * started none.
     */
    private static String open(MainScreen screen, int item) {
        NavigationView drawer = screen.activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        MainScreen.idle();
        Intent started;
        do {
            started = shadowOf(screen.activity).getNextStartedActivity();
        } while (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(HelpActivity.class.getName()) && item != R.id.nav_help);
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void drawerItemsOpenTheirScreensAndThoseThatNeedAPositionSaySo() throws Exception {
        MainScreen screen = new MainScreen(null);
        // Without a position, the map item starts nothing and shows a snackbar instead.
        assertNull(open(screen, R.id.nav_mapview));
        assertEquals(screen.activity.getString(R.string.MainSetLocation), screen.snackbar());
        assertEquals(HelpActivity.class.getName(), open(screen, R.id.nav_help));

        MainScreen placed = new MainScreen("Zurich;47.3769;8.5417;Europe/Zurich");
        assertEquals(MapsActivity.class.getName(), open(placed, R.id.nav_mapview));
        assertEquals(TopoActivity.class.getName(), open(placed, R.id.nav_terrainview));
        // Granted beforehand, so the camera item starts its activity without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NavigationView drawer = placed.activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_cameraview, 0);
        // Read directly, not through open(), because the help start from this screen's first run
        // was already consumed.
        Intent camera = shadowOf(placed.activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(LAT, camera.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("Sun", camera.getStringExtra("skyObject"));
    }
}
