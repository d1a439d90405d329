/*
 * Drives TopoActivity under Robolectric against a local ReplacementServer whose address is written
 * to the app setting the activity reads for its terrain server. Each test launches the activity
 * for a fixed date and place, then waits until its download fragment stops downloading. It then
 * checks the progress text, the terrain files in the app's files dir and the bounds cached in
 * preferences, and, once the page reports it has loaded, the sun shown in the bird view. Other
 * tests cover a recreation during the download, a failed download and an area without data.
 */
package com.tallenor.sunlocator.app.SunTopo;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallenor.sunlocator.ReplacementServer;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import astro.AzAlt;
import astro.JulianDate;
import astro.SolarCalculator;
import geo.GeoPoint;
import geo.TopoBounds;
import geo.TopoBoundsFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopoActivityTest {

    /**
     * Key under which the tests store the terrain server's address: the replacement server, a
     * silent socket or a missing path.
     */
    private static final String SETTING = "com.tallenor.sunlocator.TOPO_SERVER";

    /**
     * setup() creates, starts and resumes the activity for 15:00 on 21 June 2021 Zurich time at
     * the given place with altitude 400.0. The controller is returned so that a caller can
     * recreate the activity.
     */
    private static ActivityController<TopoActivity> launch(double latitude, double longitude) {
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("Europe/Zurich"));
        date.clear();
        date.set(2021, Calendar.JUNE, 21, 15, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopoActivity.class)
                .putExtra("date", date).putExtra("latitude", latitude).putExtra("longitude", longitude).putExtra("altitude", 400.0);
        return Robolectric.buildActivity(TopoActivity.class, intent).setup();
    }

    private static TopoActivity start(double latitude, double longitude) throws InterruptedException {
        return waitForDownload(launch(latitude, longitude).get());
    }

    /**
     * Polls the fragment's downloading flag every 20 ms and runs the main looper each round so
     * that posted results are delivered, for at most 500 rounds, about 10 s. The last idle flushes
     * what the final round posted. The method returns even if the download is still running, so
     * the later asserts fail instead of hanging.
     */
    private static TopoActivity waitForDownload(TopoActivity activity) throws InterruptedException {
        for (int i = 0; i < 500 && activity.downloadFragment.downloading; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void downloadsTheTerrainThenShowsTheBirdViewLitByTheSun() throws Exception {
        try (ReplacementServer server = new ReplacementServer("TopoServer")) {
            server.setAsAppSetting(SETTING);
            TopoActivity activity = start(47.3712, 8.5421);
            TopoDownloadFragment download = activity.downloadFragment;

            assertEquals("Success", download.progressText.getText().toString());
            assertNotNull(download.earthImage.getDrawable());
            // After a successful download the fragment is no longer added.
            assertFalse(download.isAdded());
            File model = new File(activity.getFilesDir(), "terrain.gltf");
            assertTrue(model.length() > 10000);
            TopoBounds bounds = TopoBoundsFactory.calculate(new TopoBounds(new GeoPoint(47.3712, 8.5421), 10000));
            // The north edge is stored as the raw bits of the double in a long preference, so it
            // must match bit for bit the bounds the factory computes for the same point and 10000.
            assertEquals(Double.doubleToRawLongBits(bounds.getNorth()),
                    activity.getPreferences(Context.MODE_PRIVATE).getLong("topo_lastsaved_N", 0));

            // the page reports that it has loaded, as its script does
            WebView webView = activity.findViewById(R.id.webview);
            ((WebGLBridge) shadowOf(webView).getJavascriptInterface("Android")).onLoadFinished();
            // Runs whatever onLoadFinished posted to the main looper before the views are read.
            shadowOf(Looper.getMainLooper()).idle();

            GregorianCalendar date = activity.getLocation().getCalendar();
            AzAlt sun = SolarCalculator.calculate(date, 47.37, 8.54, JulianDate.fromCalendar(date));
            String info = ((TextView) activity.findViewById(R.id.textInfo)).getText().toString();
            // The text labelled Elevation holds 90 minus the sun's altitude, to one decimal: for
            // an altitude of 40° it starts "Elevation: 50.0°".
            assertTrue(info, info.startsWith(String.format("Elevation: %.1f°", 90 - sun.getAltitude())));
            // The last script run on the page is moveSun with that same angle and the azimuth,
            // both in radians and printed in Java's full double form.
            assertEquals("moveSun(" + Math.toRadians(90 - sun.getAltitude()) + "," + Math.toRadians(sun.getAzimuth()) + ")",
                    shadowOf(webView).getLastEvaluatedJavascript());

            // With the server closed, any request would fail, so the second launch can only
            // succeed from the files already on disk.
            server.close();
            // a near point has the same bounds: the files on disk serve without asking the server
            TopoActivity again = start(47.3689, 8.5388);
            assertFalse(again.downloadFragment.isAdded());
            // An equal length shows the model was not replaced by a new download.
            assertEquals(model.length(), new File(again.getFilesDir(), "terrain.gltf").length());
        }
    }

    @Test
    public void aScreenRecreatedDuringTheDownloadKeepsOneOfEachPartAndFinishesIt() throws Exception {
        try (ReplacementServer server = new ReplacementServer("TopoServer")) {
            ActivityController<TopoActivity> controller;
            // a server that keeps the first download waiting until the screen is recreated
            try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // Points the app at a socket that listens but never accepts or answers, so the
                // first download hangs.
                ReplacementServer.setAppSetting(SETTING, "http://127.0.0.1:" + silent.getLocalPort());
                controller = launch(47.3712, 8.5421);
                server.setAsAppSetting(SETTING);
                // recreate destroys and rebuilds the activity while the first download is still
                // pending; by now the setting already names the real server.
                controller.recreate();
            }
            // controller.get() is the recreated activity, so the wait follows the download that it
            // runs.
            TopoActivity activity = waitForDownload(controller.get());
            assertEquals("Success", activity.downloadFragment.progressText.getText().toString());
            // Only one BirdviewFragment may be present once the recreated activity has finished
            // the download.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof BirdviewFragment).count());
        }
    }

    @Test
    public void aFailedDownloadLeavesNoTerrainTakenForReady() throws Exception {
        try (ReplacementServer server = new ReplacementServer("TopoServer")) {
            server.setAsAppSetting(SETTING);
            // Downloads and saves the first place's terrain.
            start(47.3712, 8.5421);
            // for another place the server answers 404
            ReplacementServer.setAppSetting(SETTING, server.url() + "/missing");
            // This place gets other bounds, so it must download, and the server answers 404.
            TopoActivity failed = start(46.948, 7.4474);
            assertNotEquals("Success", failed.downloadFragment.progressText.getText().toString());

            // back at the first place, whose files were deleted, the terrain is fetched again
            server.setAsAppSetting(SETTING);
            TopoActivity again = start(47.3712, 8.5421);
            // A length above 10000 shows the model was downloaded again from the real server.
            assertTrue(new File(again.getFilesDir(), "terrain.gltf").length() > 10000);
        }
    }

    @Test
    public void anAreaWithoutDataIsReportedAsNotSupported() throws Exception {
        try (ReplacementServer server = new ReplacementServer("TopoServer")) {
            server.setAsAppSetting(SETTING);
            // For 69.65, 18.96 the activity must show the dedicated not-supported string, not a
            // generic failure.
            TopoActivity activity = start(69.65, 18.96);
            assertEquals(activity.getString(R.string.error_location_not_supported),
                    activity.downloadFragment.progressText.getText().toString());
        }
    }
}
