/*
 * Tests the automatic time zone lookup on the main screen. The button sends the position and date
 * to the server named by an app setting, shows a querying message at once, and later either
 * applies the returned zone or falls back to the device zone with an error snackbar. Every start
 * uses a different zone from the expected answer, so a test can poll until the zone changes. One
 * case leaves the screen before the answer arrives and waits on the fetcher's static state until
 * the request ends.
 */
package com.tallenor.sunlocator.app.MainActivity2.ui.home;

import com.sun.net.httpserver.HttpServer;
import com.tallenor.sunlocator.ReplacementServer;
import com.tallenor.sunlocator.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import timezone.TimezoneFetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutomaticTimezoneTest {

    /**
     * App setting key that holds the lookup server's base URL; both tests point it at a local
     * server.
     */
    private static final String SETTING = "com.google.android.timezone.SERVER";

    /** Starts at the position with another zone, asks for the zone and waits for the answer. */
    private static MainScreen detect(String position) throws Exception {
        // Starting in Asia/Tokyo makes any detected zone visible as a change of ID.
        MainScreen screen = new MainScreen(position + ";Asia/Tokyo");
        screen.home().getView().findViewById(R.id.buttonTimezoneAuto).performClick();
        // The querying message is set on the click itself, before any answer arrives.
        assertEquals(screen.activity.getString(R.string.TimezoneQueryingServer), MainScreen.text(screen.home().getView(), R.id.textTimezone));
        // Polls for at most 300 × 50 ms = 15 s while the zone is still unchanged, idling the main
        // looper so the posted answer can run.
        for (int i = 0; i < 300 && screen.settings().getTimeZone().getID().equals("Asia/Tokyo"); i++) {
            Thread.sleep(50);
            MainScreen.idle();
        }
        return screen;
    }

    @Test
    public void thePositionGetsTheZoneOfTheNearestPlaceInTheZoneTable() throws Exception {
        // The server is closed when the block ends, after all three screens have used it.
        try (ReplacementServer server = new ReplacementServer("TimezoneServer")) {
            server.setAsAppSetting(SETTING);
            MainScreen zurich = detect("Zurich;47.3769;8.5417");
            assertEquals("Europe/Zurich", zurich.settings().getTimeZone().getID());
            assertEquals("Time zone: " + TimeZone.getTimeZone("Europe/Zurich").getDisplayName(), zurich.snackbar());

            MainScreen sydney = detect("Sydney;-33.8688;151.2093");
            // The zone ID is passed as the failure message, so a wrong answer shows what was
            // applied.
            assertTrue(sydney.settings().getTimeZone().getID(), sydney.settings().getTimeZone().getID().startsWith("Australia/"));

            // the answer comes after the screen is left
            MainScreen left = new MainScreen("Zurich;47.3769;8.5417;Asia/Tokyo");
            left.home().getView().findViewById(R.id.buttonTimezoneAuto).performClick();
            // The screen is destroyed while the fetch is still running. The loop below waits on
            // the fetcher's static instance until its fetching flag clears, so the test passes as
            // long as delivering the late answer throws nothing.
            left.controller.pause().stop().destroy();
            Object fetcher = ReflectionHelpers.getStaticField(TimezoneFetcher.class, "instance");
            for (int i = 0; i < 300 && (boolean) ReflectionHelpers.getField(fetcher, "fetching"); i++) {
                Thread.sleep(50);
                MainScreen.idle();
            }
        }
    }

    @Test
    public void aFailureAnswerAppliesTheDeviceZoneAndDatesPast2038AreSentAsTheirSeconds() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back when the setting is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the raw query string so the sent timestamp can be checked afterwards.
            query.set(exchange.getRequestURI().getRawQuery());
            // Answers every request with HTTP 200 and a failure status in the JSON body.
            byte[] body = "{\"status\":\"OVER_QUERY_LIMIT\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ReplacementServer.setAppSetting(SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
            // The device zone the app is expected to fall back to.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            MainScreen screen = new MainScreen("Zurich;47.3769;8.5417;Asia/Tokyo");
            // Midnight on 2040-01-01 UTC. It is 25567 days, or 2208988800 s, after the epoch,
            // which is past the 2147483647 limit of a signed 32-bit int.
            GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            date.clear();
            date.set(2040, Calendar.JANUARY, 1);
            screen.model().setDate(date);
            MainScreen.idle();

            screen.home().getView().findViewById(R.id.buttonTimezoneAuto).performClick();
            // The loop waits while the zone is "UTC", so after setting this UTC date the settings
            // are expected to be in UTC until the answer arrives.
            for (int i = 0; i < 300 && screen.settings().getTimeZone().getID().equals("UTC"); i++) {
                Thread.sleep(50);
                MainScreen.idle();
            }

            // The full count of seconds must appear as its own query parameter.
            assertTrue(query.get(), query.get().contains("&timestamp=2208988800&"));
            assertEquals("America/Chicago", screen.settings().getTimeZone().getID());
            assertEquals(screen.activity.getString(R.string.TimezoneServerError) + " : 'OVER_QUERY_LIMIT'", screen.snackbar());
        } finally {
            // Stops the server at once, whether or not the assertions passed.
            server.stop(0);
        }
    }
}
