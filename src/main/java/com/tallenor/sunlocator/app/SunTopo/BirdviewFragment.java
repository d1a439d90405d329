/*
 * Shows the terrain around a location as a 3D page in a WebView and moves a sun marker on it. The
 * sun or moon position is worked out from the SolarSettings shared by TopoActivity, then shown as
 * text and passed to the page's moveSun. SunNavigationView calls onChanged whenever the time
 * changes, which recomputes everything. The page is loaded from index.html in the app's files
 * directory, with a WebGLBridge exposed to its script. The protected error and refresh methods
 * post their work through runOnUiThread, so they can be called off the UI thread, and each one
 * hides the loading hourglass.
 */
package com.tallenor.sunlocator.app.SunTopo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import astro.AzAlt;
import astro.JulianDate;
import astro.MoonCalculator;
import astro.SolarCalculator;

import com.tallenor.sunlocator.app.SolarSettings;
import com.tallenor.sunlocator.app.SunNavigationView;
import com.tallenor.sunlocator.app.UpgradeActivity;
import com.tallenor.sunlocator.pro.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.TimeZone;

public class BirdviewFragment extends Fragment implements SunNavigationView.SunNavigationListener {
    /**
     * Filled in onAttach from the host context. It is separate from listener, which the activity
     * sets through setListener.
     */
    private BirdviewListener attachedListener;
    /**
     * Returns null for any body other than Sun or Moon.
     */
    private AzAlt computePosition() {
        if (sunData.getBody() == SolarSettings.CelestialBody.Sun) {
            // the solar result carries the zenith angle, converted here to elevation
            AzAlt pos = SolarCalculator.calculate(sunData.getCalendar(), sunData.getLatitude(), sunData.getLongitude(), JulianDate.fromCalendar(sunData.getCalendar()));
            // For example, a zenith angle of 30° gives an elevation of 60°.
            return new AzAlt(pos.getAzimuth(), 90.0 - pos.getAltitude());
        }
        else if (sunData.getBody() == SolarSettings.CelestialBody.Moon) {
            MoonCalculator.MoonCoordinates coords = MoonCalculator.getMoonCoordinates(sunData.getCalendar(), sunData.getLatitude(), sunData.getLongitude(), 100.0);
            return new AzAlt(coords.azimuth, coords.altitude);
        }
        return null;
    }

    private void showError(String message) {
        Snackbar.make(birdviewContainer, message, Snackbar.LENGTH_SHORT).show();
    }

    private void updateSunPosition(AzAlt pos) {
        if (webView != null) {
            // Altitude and azimuth become phi and theta in radians, so 30° becomes about 0.5236.
            // Double concatenation always writes a '.' decimal point, so the script literal is
            // valid in any locale.
            double phi = Math.toRadians(pos.getAltitude());
            double theta = Math.toRadians(pos.getAzimuth());
            // The null check matters because onCreateView calls updateInfo before webView is
            // assigned, so the first position is only sent on a later refresh.
            webView.evaluateJavascript("moveSun(" + phi + "," + theta + ")", null);
        }
    }

    @Override
    public void onChanged() {
        updateInfo();
    }

    public void updateInfo() {
        // Current time
        AzAlt pos = computePosition();
        String detail = TopoActivity.dateFormat.format(sunData.getCalendar().getTime());
        // Picks the daylight-saving variant of the short zone name when the shown date falls in
        // it.
        detail += "\n" + sunData.getCalendar().getTimeZone().getDisplayName(sunData.getCalendar().getTimeZone().inDaylightTime(sunData.getCalendar().getTime()), TimeZone.SHORT);
        String info = "";
        // For the moon, no elevation or azimuth text is built, but its position is still sent to
        // the page.
        if (sunData.getBody() == SolarSettings.CelestialBody.Sun) {
            info += getString(R.string.TagElevation) + ": " + String.format("%.1f", pos.getAltitude()) + "°";
            // -0.8333° is the usual sunrise and sunset altitude, which allows for refraction and
            // the sun's radius.
            if (pos.getAltitude() < -0.8333)
                info += " (" + getString(R.string.TagNight) + ")";
            info += "\n" + getString(R.string.MainAzimuth) + ": " + String.format("%.1f", pos.getAzimuth()) + "°";
        }
        timeText.setText(detail);
        infoText.setText(info);

        updateSunPosition(pos);
    }

    protected void showMultiTextureError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBar = getView().findViewById(R.id.hourglass);
                progressBar.setVisibility(View.GONE);
                showError("Error: Your device doesn't support multiple textures");
            }
        });
    }

    protected void showNoWebGlError() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBar = getView().findViewById(R.id.hourglass);
                progressBar.setVisibility(View.GONE);
                showError(getString(R.string.error_no_webgl));
            }
        });
    }

    protected void refreshInfoOnUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInfo();
                View progressBar = getView().findViewById(R.id.hourglass);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    WebView webView;
    public void loadTopoPage() {
        // Re-reads the activity's SolarSettings, so coordinates changed there, such as the
        // recentering after a download, are used.
        sunData = ((TopoActivity)getActivity()).getLocation();
        View progressBar = birdviewContainer.findViewById(R.id.hourglass);
        // The hourglass stays visible until refreshInfoOnUi or one of the error methods hides it.
        progressBar.setVisibility(View.VISIBLE);
        // Clearing the cache makes the reload read the current files from disk rather than cached
        // copies.
        webView.clearCache(true);
        File file = new File(getActivity().getFilesDir(), "index.html");
        webView.loadUrl("file:///" + file.getAbsolutePath());
    }

    public interface BirdviewListener {
    }

    BirdviewListener listener;
    public BirdviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BirdviewFragment.BirdviewListener) {
            attachedListener = (BirdviewFragment.BirdviewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change delivered here reloads the whole page and shows the hourglass
        // again.
        loadTopoPage();
    }

    SolarSettings sunData = null;
    TextView infoText = null;
    TextView timeText = null;
    SunNavigationView sunNavigationView;
    View birdviewContainer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        sunData = ((TopoActivity)getActivity()).getLocation();
        View root = inflater.inflate(R.layout.fragment_topo_birdview, container, false);
        birdviewContainer = root.findViewById(R.id.birdviewfragment);
        infoText = (TextView) root.findViewById(R.id.textInfo);
        timeText = (TextView) root.findViewById(R.id.textInfo2);
        sunNavigationView = root.findViewById(R.id.sunnavigationview);
        // Registers this fragment so SunNavigationView calls onChanged.
        sunNavigationView.bind(this, sunData, false);
        updateInfo();
        webView = root.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // These settings let the page, loaded from a file URL, read other local files from its
        // script.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // The bridge is reachable from the page's script as the global "Android".
        webView.addJavascriptInterface(new WebGLBridge(this), "Android");
        loadTopoPage();
        TextView demoLabel = root.findViewById(R.id.demoLabel);
        demoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), UpgradeActivity.class);
                getActivity().startActivity(i);
            }
        });
        demoLabel.setVisibility(View.GONE);
        return root;
    }

    public void setListener(BirdviewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attachedListener = null;
    }
}
