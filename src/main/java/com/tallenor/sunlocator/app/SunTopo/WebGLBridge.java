/*
 * Exposes three methods to JavaScript in a WebView, forwarding WebGL support failures and load
 * completion to BirdviewFragment; calls arrive on the WebView bridge thread.
 */
package com.tallenor.sunlocator.app.SunTopo;

import android.webkit.JavascriptInterface;

public class WebGLBridge {
    BirdviewFragment host;

    WebGLBridge(BirdviewFragment host) {
        this.host = host;
    }
    @JavascriptInterface
    public void noVertexTexturesWebGL()
    {
        this.host.showMultiTextureError();
    }

    @JavascriptInterface
    public void noWebGL()
    {
        this.host.showNoWebGlError();
    }

    @JavascriptInterface
    public void onLoadFinished() {
        this.host.refreshInfoOnUi();
    }

}
