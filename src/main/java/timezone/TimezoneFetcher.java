/*
 * Looks up the time zone for a location and time through an HTTP JSON time zone service and hands
 * the result to a Host screen. obtain() creates or refreshes one shared fetcher, and
 * fetchTimezone() starts a TimezoneTask unless one is already running. The task builds its URL
 * from the fetcher's fields when it is created. It shows progress, downloads and parses the reply
 * off the main thread, then on the main thread either passes the named zone to the host or reports
 * an error and falls back to the device's default zone.
 */
package timezone;

import android.content.Context;
import android.os.AsyncTask;

import com.tallenor.sunlocator.app.ServerSettings;
import com.tallenor.sunlocator.pro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one shared fetcher; obtain() overwrites its fields, so all callers share the last
 * location, key and host.
 */
public class TimezoneFetcher {
    /** The screen that asks: the fetcher shows its progress and messages and hands it the zone. */
    public interface Host {
        Context requireContext();
        String getString(int resId);
        void showMessage(String message);
        void onTimezoneSelected(TimeZone timeZone);
        void showTimezoneProgress();
        /** Whether the screen is still there to take the answer; a fragment that was left is not. */
        default boolean isAdded() { return true; }
    }

    /**
     * These fields are package-visible and shared through the single instance, so a later obtain()
     * changes what the next task requests and which host it answers.
     */
    double latitude, longitude;
    long timestamp;
    Host host;
    /**
     * Set while a task is in flight and cleared in onPostExecute, so a second fetchTimezone() call
     * in the meantime does nothing.
     */
    boolean fetching = false;

    private static TimezoneFetcher instance;
    String apiKey = "";

    public static synchronized TimezoneFetcher obtain(double latitude, double longitude, long timestamp, Host host, String apiKey) {
        if (instance == null) {
            instance = new TimezoneFetcher(latitude, longitude, timestamp, host, apiKey);
        } else {
            instance.latitude = latitude;
            instance.longitude = longitude;
            // The timestamp is divided by 1000 with truncation, so 1699 becomes 1; the constructor
            // applies the same step.
            instance.timestamp = timestamp / 1000;
            instance.host = host;
            instance.apiKey = apiKey;
        }
        return instance;
    }

    private TimezoneFetcher(double latitude, double longitude, long timestamp, Host host, String apiKey) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp / 1000;
        this.host = host;
        this.apiKey = apiKey;
    }

    public void fetchTimezone() {
        // A call made while a task runs is dropped, not queued; the running task keeps the URL it
        // was built with but reports to whatever host is current when it finishes.
        if (fetching) return;
        fetching = true;
        new TimezoneTask().execute();
    }

    private class TimezoneTask extends AsyncTask<String, String, JSONObject> {
        /**
         * Built when the task object is constructed, so it uses the coordinates, timestamp and key
         * of that moment; Locale.ROOT keeps a dot as the decimal separator, and 12.34567 is sent
         * as 12.3457.
         */
        String url = ServerSettings.get(host.requireContext(), "com.google.android.timezone.SERVER", "https://maps.googleapis.com")
                + "/maps/api/timezone/json?location=" +
                String.format(Locale.ROOT, "%.4f", latitude) + "," + String.format(Locale.ROOT, "%.4f", longitude) +
                "&timestamp=" + timestamp + "&key=" + TimezoneFetcher.this.apiKey;

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject result = null;
            long t0 = System.currentTimeMillis();
            HttpURLConnection connection = null;
            BufferedReader br = null;
            try {
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.connect();
                InputStream stream = connection.getInputStream();
                br = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = br.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                // Any failure in this block leaves result null, which onPostExecute treats as a
                // server error.
                result = new JSONObject(buffer.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // the request always takes at least three seconds
                long t1 = System.currentTimeMillis();
                // A reply that took 1200 ms sleeps another 1800 ms; one that took 3000 ms or more
                // returns at once.
                if (t1 - t0 < 3000) {
                    try {
                        Thread.sleep(3000 - (t1 - t0));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject data) {
            super.onPostExecute(data);
            // Cleared before the isAdded check so that a fetch can start again even if the screen
            // that asked is gone.
            fetching = false;
            if (!host.isAdded()) return;

            if (data == null) {
                host.showMessage(host.getString(R.string.TimezoneServerError));
                host.onTimezoneSelected(TimeZone.getDefault());
                return;
            }

            try {
                String tz = data.getString("timeZoneId");
                // Only IDs known to this runtime are accepted; for any other ID the host gets the
                // default zone and an error message.
                if (Arrays.asList(TimeZone.getAvailableIDs()).contains(tz)) {
                    TimeZone timeZone = TimeZone.getTimeZone(tz);
                    host.onTimezoneSelected(timeZone);
                    host.showMessage(host.getString(R.string.MainTitleTimezone) + ": " + timeZone.getDisplayName());
                } else {
                    System.out.println("Error: " + tz + " not valid");
                    host.showMessage(host.getString(R.string.TimezoneServerError));
                    host.onTimezoneSelected(TimeZone.getDefault());
                }
            } catch (JSONException ex) {
                // A reply without timeZoneId puts its status field into the message, and if that
                // is also missing, the plain error message is shown.
                try {
                    String err = data.getString("status");
                    ex.printStackTrace();
                    host.showMessage(host.getString(R.string.TimezoneServerError) + " : '" + err + "'");
                    host.onTimezoneSelected(TimeZone.getDefault());
                } catch (JSONException ex2) {
                    ex2.printStackTrace();
                    host.showMessage(host.getString(R.string.TimezoneServerError));
                    host.onTimezoneSelected(TimeZone.getDefault());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            host.showTimezoneProgress();
        }
    }
}
