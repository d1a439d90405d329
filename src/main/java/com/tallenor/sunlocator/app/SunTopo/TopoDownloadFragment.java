/*
 * Fetches a map texture and a terrain model for the area around the host activity's location, or
 * reuses the saved pair when the bounds match the last successful download. onStart computes
 * bounds through startDownload and, on a miss, starts a MapDownloadTask that writes both files
 * into app storage in order while driving the progress bar. The fragment and the inner task share
 * the downloading, mapReady, topoBounds and downloadTask fields. On success the task saves its
 * bounds to preferences and notifyReady reports STATE_READY to the attached listener, while the
 * action button cancels the task and reports STATE_IDLE. The host must be a TopoActivity that
 * implements TopoDownloadListener.
 */
package com.tallenor.sunlocator.app.SunTopo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.tallenor.sunlocator.app.ServerSettings;
import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import geo.GeoPoint;
import geo.TopoBounds;
import geo.TopoBoundsFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.TimeUnit;

public class TopoDownloadFragment extends Fragment {
    /**
     * Sent with null bounds when the user presses the action button.
     */
    public static int STATE_IDLE = 0;

    /**
     * Sent with the bounds once both files are present for them.
     */
    public static int STATE_READY = 1;
    private SharedPreferences prefs;
    /**
     * Set in onAttach and cleared in onDetach; onPostExecute saves bounds only while it is still
     * set.
     */
    private TopoDownloadListener listener;


    ProgressBar progressBar;

    TextView progressText;

    TextView coordinatesText;

    ImageView earthImage;

    ConstraintLayout frameLayout;

    Button actionButton;

    /**
     * Both files have fixed names in app storage, so each download replaces the previous pair.
     */
    File mapFile;

    File modelFile;

    TopoDownloadListener externalListener;

    /**
     * Read from TopoActivity in onCreateView and used by onStart as the centre of the area.
     */
    SolarSettings location = null;

    /**
     * True from onPreExecute until the end of onPostExecute; startDownload will not start a second
     * task while it is set.
     */
    boolean downloading = false;

    TopoBounds topoBounds = null;

    /**
     * Kept so the action button and onDetach can cancel a running task.
     */
    AsyncTask downloadTask = null;

    /**
     * One-shot flag: set where the files are known to match, then consumed and reset by
     * notifyReady so each setting gives one STATE_READY.
     */
    boolean mapReady = false;




    public interface TopoDownloadListener {
        void onDownloadStateChanged(int state, TopoBounds topoBounds);
    }


    public TopoDownloadFragment() {

    }


    /**
     * Reports the fragment's current topoBounds, not the bounds a task was created with; the
     * button ends visible even though callers hide it just before.
     */
    private void notifyReady() {
        if (mapReady) {

            this.actionButton.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);

            mapReady = false;

            listener.onDownloadStateChanged(STATE_READY, topoBounds);
        }
    }

    /**
     * Anchored to the activity's content root, so it shows regardless of this fragment's layout.
     */
    private void showSnackbar(String text) {
        Snackbar.make(getActivity().findViewById(android.R.id.content), text, Snackbar.LENGTH_SHORT).show();
    }

    private void startDownload(GeoPoint geoPoint, int radius) {
        // The factory derives the final box from a box built from centre and radius, and the later
        // comparison and query string both use that derived box.
        topoBounds = TopoBoundsFactory.calculate(new TopoBounds(geoPoint, radius));


        // Bounds are saved as raw double bits and compared exactly, so any difference in any edge
        // counts as a change. The keys are written only after both files were fetched, and
        // removed when the files are deleted.
        boolean mapLatNorthHasChanged =
                prefs.getLong("topo_lastsaved_N", 0) != Double.doubleToRawLongBits(topoBounds.getNorth());

        boolean mapLongEastHasChanged =
                prefs.getLong("topo_lastsaved_E", 0) != Double.doubleToRawLongBits(topoBounds.getEast());

        boolean mapLongWestHasChanged =
                prefs.getLong("topo_lastsaved_W", 0) != Double.doubleToRawLongBits(topoBounds.getWest());

        boolean mapLatSouthHasChanged =
                prefs.getLong("topo_lastsaved_S", 0) != Double.doubleToRawLongBits(topoBounds.getSouth());


        // All four edges match, so the files from the last successful download are reused without
        // any network request.
        if (!mapLatNorthHasChanged && !mapLongEastHasChanged && !mapLatSouthHasChanged && !mapLongWestHasChanged) {
            mapReady = true;

            actionButton.setVisibility(View.INVISIBLE);

            notifyReady();
        }
        else {
            // The running task keeps the bounds it was constructed with.
            if (downloading) {
                // Download already in progress, not triggering a new one
                return;
            }

            // urls[0] fetches the map texture and urls[1] the terrain model; the task requests
            // them in that order, each with the four edges in Java's default double text form.
            String[] urls = new String[2];


            // The base server address comes from ServerSettings under this key, with a built-in
            // fallback.
            String server = ServerSettings.get(getContext(), "com.tallenor.sunlocator.TOPO_SERVER", "https://topo.example");
            urls[0] = server + "/suntopomap" + "?" +
                    "N_bound=" + topoBounds.getNorth() + "&" +
                    "S_bound=" + topoBounds.getSouth() + "&" +
                    "E_bound=" + topoBounds.getEast() + "&" +
                    "W_bound=" + topoBounds.getWest();


            urls[1] = server + "/suntopoterrain" + "?" +
                    "N_bound=" + topoBounds.getNorth() + "&" +
                    "S_bound=" + topoBounds.getSouth() + "&" +
                    "E_bound=" + topoBounds.getEast() + "&" +
                    "W_bound=" + topoBounds.getWest();

            mapFile = new File(getContext().getFilesDir(), "terrain.map.png");

            modelFile = new File(getContext().getFilesDir(), "terrain.gltf");


            if (mapFile != null) {

                // Old files are removed first so a partial or failed download never sits next to
                // files from other bounds, and their bounds no longer count as saved.
                prefs.edit().remove("topo_lastsaved_N").remove("topo_lastsaved_E")
                        .remove("topo_lastsaved_W").remove("topo_lastsaved_S").commit();
                mapFile.delete();

                modelFile.delete();

                // The task captures the bounds now, so the keys it later saves describe exactly
                // the box these files were requested for.
                MapDownloadTask task = new MapDownloadTask(topoBounds);
                downloadTask = task.execute(urls);
            }else{
                showSnackbar(getString(R.string.storage_full_warning));

            }
        }
    }

    /**
     * cancel(true) also interrupts the background thread; on a finished task it has no effect, and
     * STATE_IDLE is reported either way.
     */
    public void onStartClick(View v) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }

        if (listener != null) {
            listener.onDownloadStateChanged(STATE_IDLE, null);
        }
    }

    public void startDownloadAt(LatLng latLng) {
        // Every request uses a fixed radius of 10000 around the tapped point.
        startDownload(new GeoPoint(latLng.latitude,latLng.longitude), 10000);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener makes the attach fail with this exception.
        if (context instanceof TopoDownloadListener) {
            listener = (TopoDownloadListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity-level preferences, so the saved bounds live in the host activity's private
        // file.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        container.clearDisappearingChildren();

        getContext().getTheme().applyStyle(R.style.AppTheme, true);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_topo_download, container, false);

        // Requires the host to be a TopoActivity; the location must be read here, before onStart
        // uses it.
        location = ((TopoActivity) getActivity()).getLocation();

        frameLayout = (ConstraintLayout) v.findViewById(R.id.frameLayout);

        actionButton  = (Button)  v.findViewById(R.id.buttonStartCameraActivity);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartClick(view);
            }
        });


        progressBar = v.findViewById(R.id.progressBar);

        progressText = v.findViewById(R.id.progressText);

        coordinatesText = v.findViewById(R.id.textView2);

        earthImage = (ImageView) v.findViewById(R.id.earthImage);


        // Image and bar stay hidden until onPreExecute shows them for a real download.
        actionButton.setVisibility(View.VISIBLE);

        earthImage.setVisibility(View.INVISIBLE);

        progressBar.setVisibility(View.INVISIBLE);


        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, an onPostExecute that still runs takes the error-code branch and saves no
        // bounds.
        listener = null;
        // The screen is gone, so a running download is cancelled and onPostExecute never runs.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment starts, so returning to it either restarts the download or
        // reports ready at once from the saved bounds.
        startDownloadAt(location.getLatLng());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setListener(TopoDownloadListener externalListener) {
        // Only stored here; notifications go through listener, which comes from onAttach.
        this.externalListener = externalListener;
    }



    /**
     * Takes the two URLs, publishes pairs of percentage text and status text, and returns whether
     * both files were written; the cause of a failure is kept in e for onPostExecute.
     */
    class MapDownloadTask extends AsyncTask<String, String, Boolean> {
        private Exception e;

        TopoBounds bounds;


        MapDownloadTask(TopoBounds bounds) {
            this.bounds = bounds;

        }


        protected Boolean doInBackground(String... urls) {

            ((TopoActivity) getActivity()).copyAssets();

            try {

                // A SocketTimeoutException raised by these limits is shown as the timeout message.
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build();



                URL url = new URL(urls[0]);



                Request request = new Request.Builder().url(url).build();


                Response response = client.newCall(request).execute();


                int status = response.code();

                ResponseBody body = response.body();


                // On an error status (503 and any other than 200) the body text decides the error.
                // This exact text is turned into FileNotFoundException, which is shown as an
                // unsupported location. Any other text is kept as the message.
                if (status != 200) {

                    // The error body is read in full as text before comparing.
                    String error = body.string();

                    if (error.equals("Error: File not existing")) {
                        this.e = new FileNotFoundException();
                    }else {

                        this.e = new UnknownServiceException(error);
                    }

                    return false;
                }

                long fileSize = body.contentLength();

                Source source = body.source();


                BufferedSink sink = Okio.buffer(Okio.sink(mapFile));


                long totalBytesRead = 0L;

                long bytesRead;

                // Reads at most 2048 bytes per step into the sink's own buffer and checks for
                // cancellation after every chunk.
                while ((bytesRead = source.read(sink.getBuffer(), 2048)) != -1) {

                    if (isCancelled()) {
                        return false;
                    }

                    totalBytesRead += bytesRead;

                    // The map fills the first half of the bar: 600 of 1200 bytes gives
                    // 600*100/1200 = 50, halved to 25.
                    publishProgress("" + (int) ((totalBytesRead * 100) / fileSize) / 2, getText(R.string.downloading_map_status).toString());
                }

                // flush writes the buffered bytes to mapFile and close releases the file before
                // the second request.
                sink.writeAll(source);

                sink.flush();

                sink.close();

                // -1 makes the bar indeterminate, and this exact status text tells
                // onProgressUpdate that the texture is complete and can be shown.
                publishProgress("" + (-1), getText(R.string.querying_server_model).toString());



                url = new URL(urls[1]);


                request = new Request.Builder().url(url).build();


                // Reuses the same client and its timeouts for the terrain request.
                response = client.newCall(request).execute();


                status = response.code();

                body = response.body();


                if (status != 200) {

                    String error = body.string();

                    if (error.equals("Error: File not existing")) {
                        this.e = new FileNotFoundException();
                    }else {

                        this.e = new UnknownServiceException(error);
                    }

                    return false;
                }

                fileSize = body.contentLength();

                source = body.source();


                sink = Okio.buffer(Okio.sink(modelFile));


                totalBytesRead = 0L;

                while ((bytesRead = source.read(sink.getBuffer(), 2048)) != -1) {

                    if (isCancelled()) {
                        return false;
                    }

                    // Example: 300 of 1200 bytes gives 300*100/1200 = 25, integer-halved to 12,
                    // plus 50 is 62.
                    totalBytesRead += bytesRead;

                    // The terrain takes the second half of the bar.
                    publishProgress("" + ((int) ((totalBytesRead * 100) / fileSize) / 2 + 50), getString(R.string.downloading_model_status));
                }


                sink.writeAll(source);

                sink.flush();

                sink.close();


                // Final step with a literal status instead of a string resource.
                publishProgress("100", "Done");



            }
            catch (Exception e) {
                // Any failure, such as a malformed URL, an I/O error or a timeout, is kept for
                // onPostExecute to classify.
                this.e = e;
                return false;
            }

            return true;
        }



        /**
         * Runs on the UI thread after doInBackground returns.
         */
        protected void onPostExecute(Boolean result) {

            if (result) {

                if (listener != null) {

                    progressBar.setProgress(0);

                    mapReady = true;

                    actionButton.setVisibility(View.INVISIBLE);

                    progressText.setText("Success");
                    // save map


                    SharedPreferences.Editor editor = prefs.edit();

                    // Saves the task's own bounds, so the next startDownload with the same box
                    // reuses these files; commit writes before notifyReady runs.
                    editor.putLong("topo_lastsaved_N", Double.doubleToRawLongBits(bounds.getNorth()));

                    editor.putLong("topo_lastsaved_E", Double.doubleToRawLongBits(bounds.getEast()));

                    editor.putLong("topo_lastsaved_W", Double.doubleToRawLongBits(bounds.getWest()));

                    editor.putLong("topo_lastsaved_S", Double.doubleToRawLongBits(bounds.getSouth()));

                    editor.commit();

                    notifyReady();

                }else {
                    // Without a listener nothing is saved, so the next start fetches again.
                    showSnackbar("Error: 1890");

                }

            }else {

                // The message is chosen by exception type; every case but the last also shows it
                // in progressText.
                System.err.println(e);

                if (e instanceof SocketTimeoutException) {


                    showSnackbar(getString(R.string.error_timeout));

                    progressText.setText(getText(R.string.error_timeout));

                }else if (e instanceof FileNotFoundException) {

                    showSnackbar(getString(R.string.error_location_not_supported));


                    progressText.setText(getText(R.string.error_location_not_supported));

                }else if (e instanceof UnknownServiceException) {

                    showSnackbar(getString(R.string.error_unknown) + ": " + e.getMessage());

                    progressText.setText(getText(R.string.error_unknown) + ": " + e.getMessage());

                }else if (e instanceof UnknownHostException) {

                    showSnackbar(getString(R.string.error_no_connection));

                    progressText.setText(getText(R.string.error_no_connection));

                }else {

                    System.out.println(e.getMessage());
                    // unknown error
                    showSnackbar("Error: 1756");
                }

                // Returns the bar to hidden, determinate and empty, and hides the texture preview;
                // the action button is left as it was.
                progressBar.setProgress(0);

                progressBar.setIndeterminate(false);

                earthImage.setVisibility(View.INVISIBLE);

                progressBar.setVisibility(View.INVISIBLE);

            }

            // Cleared in both outcomes so a later startDownload can begin a new task.
            downloading = false;

        }


        /**
         * values[0] is a whole percentage or -1 and values[1] is the status text shown below the
         * bar.
         */
        protected void onProgressUpdate(String... values) {

            int val = Integer.parseInt(values[0]);

            String status = values[1];

            if (val < 0) {
                progressBar.setIndeterminate(true);
            }

            // Matching on the resource text: only the message sent after the map finishes carries
            // it, so the texture is decoded from disk just then and the bar stays indeterminate.
            if (status.equals(getString(R.string.querying_server_model))) {

                File texture = new File(getContext().getFilesDir(), "terrain.map.png");

                Bitmap myBitmap = BitmapFactory.decodeFile(texture.getAbsolutePath());

                earthImage.setImageBitmap(myBitmap);

                earthImage.setVisibility(View.VISIBLE);

            }else {

                progressBar.setIndeterminate(false);

                progressBar.setProgress(val);
            }

            progressText.setText(status);

        }

        /**
         * Runs on the UI thread before doInBackground, so downloading is set before any second
         * startDownload can check it.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            mapReady = false;

            earthImage.setVisibility(View.INVISIBLE);

            progressBar.setVisibility(View.VISIBLE);

            progressBar.setIndeterminate(true);

            progressText.setText(getString(R.string.querying_server_map));


            // The centre is shown to four decimal places using the default locale, so the decimal
            // separator may differ by device.
            coordinatesText.setText(getString(R.string.TagLatitude) + ": " + String.format("%.4f", bounds.getCenter().getLatitude()) + "\n" +
                    getString(R.string.TagLongitude) + ": " + String.format("%.4f", bounds.getCenter().getLongitude()));

            downloading = true;
        }

    }

}
