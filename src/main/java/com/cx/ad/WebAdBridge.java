/*
 * Prepares the ad page's WebView: turns on JavaScript and installs a default WebViewClient, so
 * followed links load in the view itself.
 */
package com.cx.ad;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets up the ad page's WebView: JavaScript on, and links open inside it so they build page
 * history.
 */
public class WebAdBridge {

    public WebAdBridge(Activity activity, WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }
}
