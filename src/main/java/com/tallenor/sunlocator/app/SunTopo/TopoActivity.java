/*
 * Hosts the terrain download fragment and the birdview fragment in one container. Both share one
 * SolarSettings built from the intent's coordinates and date, which the fragments read through
 * getLocation. When the download reports READY, the download fragment is removed, the location is
 * moved to the terrain's center, and the birdview reloads. IDLE removes the download fragment and
 * closes the activity. copyAssets copies the bundled javascript assets into the files directory,
 * keeping terrain files that already exist there.
 */
package com.tallenor.sunlocator.app.SunTopo;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.pro.R;

import geo.TopoBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class TopoActivity extends AppCompatActivity
        implements TopoDownloadFragment.TopoDownloadListener, BirdviewFragment.BirdviewListener {
    /**
     * Static and shared with BirdviewFragment. onCreate sets its zone to the location's calendar,
     * so times show in the location's local time.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    public SolarSettings location = null;
    BirdviewFragment birdviewFragment = new BirdviewFragment();
    TopoDownloadFragment downloadFragment = new TopoDownloadFragment();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topo);

        Bundle bundle = getIntent().getExtras();
        // A missing latitude or longitude reads as 0.0, and altitude defaults to 0.0 explicitly.
        location = new SolarSettings(bundle.getDouble("latitude"), bundle.getDouble("longitude"),
             bundle.getDouble("altitude", 0.0), (GregorianCalendar) getIntent().getSerializableExtra("date"),
                SolarSettings.CelestialBody.Sun, SolarSettings.DisplayMode.MinuteOfDay);
        dateFormat.setTimeZone(location.getCalendar().getTimeZone());
        if (savedInstanceState != null) {
            // The system has restored the fragments, which are taken up instead of added again.
            // The download one is gone once its terrain was ready.
            Fragment download = getSupportFragmentManager().findFragmentByTag("download");
            // When no download fragment was restored, the field keeps its fresh instance so
            // onBackPressed can still read its downloadTask.
            if (download != null) downloadFragment = (TopoDownloadFragment) download;
            birdviewFragment = (BirdviewFragment) getSupportFragmentManager().findFragmentByTag("birdview");
            return;
        }
        birdviewFragment = new BirdviewFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.drawerfragment, downloadFragment, "download");
        transaction.add(R.id.drawerfragment, birdviewFragment, "birdview");
        transaction.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof TopoDownloadFragment) {
            TopoDownloadFragment f = (TopoDownloadFragment)fragment;
            f.setListener(this);
        }
        else if (fragment instanceof BirdviewFragment) {
            BirdviewFragment f = (BirdviewFragment)fragment;
            f.setListener(this);
        }
    }
    public SolarSettings getLocation() {
        return location;
    }

    protected boolean copyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;

        try {
            files = assetManager.list("javascript");
        } catch (IOException e) {
            System.out.println("--Failed to get asset file list.");
            Log.e("tag", "Failed to get asset file list.", e);
        }

        InputStream inputStream;
        OutputStream outputStream;
        System.out.println("copy file");
        boolean mapFileFound = false;
        boolean modelFileFound = false;
        for (String filename : files) {
            System.out.println("copy file: " + filename
                    + " in " + getFilesDir().getAbsolutePath());
            try {
                inputStream = assetManager.open("javascript" + File.separator + filename);
                String javascriptPath = getFilesDir().getAbsolutePath();
                File outFile = new File(javascriptPath, filename);
                // Existing terrain files are kept rather than overwritten, while every other asset
                // is copied again on each call. For example, if only terrain.gltf exists,
                // terrain.map.png is copied and the method returns false.
                if (filename.equalsIgnoreCase("terrain.map.png")
                    && outFile.exists())
                    mapFileFound = true;
                else if (filename.equalsIgnoreCase("terrain.gltf")
                    && outFile.exists())
                    modelFileFound = true;
                else {
                    outputStream = new FileOutputStream(outFile);
                    copyStream(inputStream, outputStream);

                    outputStream.flush();
                    outputStream.close();
                }
                inputStream.close();
            } catch (IOException e) {
                System.out.println("Failed to copy asset file: " + filename);
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
        }
        // True only when both terrain files existed before this call. A first run copies them and
        // returns false.
        return mapFileFound && modelFileFound;
    }

    private void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        int read;
        byte[] buffer = new byte[1024];
        // Copies 1024-byte chunks until read returns -1 at end of stream.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    @Override
    public void onBackPressed() {
        AsyncTask downloadTask = downloadFragment.downloadTask;
        if (downloadTask != null)
            downloadTask.cancel(true);
        super.onBackPressed();
    }

    private void refreshBirdview() {
        // Reloads only when the birdview is attached and showing, because loadTopoPage uses its
        // views.
        if (birdviewFragment != null && birdviewFragment.isAdded()
                && birdviewFragment.isVisible() && birdviewFragment.getUserVisibleHint()) {
            birdviewFragment.loadTopoPage();
        }
    }
    @Override
    public void onDownloadStateChanged(int state, TopoBounds topoBounds) {
        if (state == TopoDownloadFragment.STATE_IDLE) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(downloadFragment);
            transaction.commit();
            finish();
        }
        else if (state == TopoDownloadFragment.STATE_READY) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(downloadFragment);
            transaction.commit();
            // The birdview reads this same object, so the reload uses the new center.
            location.setLatitude(topoBounds.getCenter().getLatitude());
            location.setLongitude(topoBounds.getCenter().getLongitude());
            refreshBirdview();
        }
    }
}
