/*
 * Displays the page named by the "webUrl" extra in a WebView and closes it on request. The
 * on-screen back control and the hardware back key both step back through the page history first
 * and close the activity only when there is nothing left to go back to; the close button exits at
 * once.
 */
package com.cx.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.cx.zylib.R;

public class PluginHZWebAdActivity extends Activity implements View.OnClickListener {
    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_ad_webview);
        url = getIntent().getStringExtra("webUrl");
        initViews();
        loadWebPage();
    }

    private void initViews() {
        webView = findViewById(R.id.web_view);
        findViewById(R.id.back_tv).setOnClickListener(this);
        findViewById(R.id.close_btn).setOnClickListener(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void loadWebPage() {
        // The bridge is created with this activity and the WebView before the first loadUrl and is
        // not stored here.
        new WebAdBridge(this, webView);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Steps back through the page history when it can; otherwise closes the activity.
        if (id == R.id.back_tv) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        } else if (id == R.id.close_btn) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Passing true to clearCache also removes the WebView's disk cache before the view is
        // destroyed.
        super.onDestroy();
        webView.removeAllViews();
        webView.clearCache(true);
        webView.destroy();
    }

    /**
     * Drops the WebView's child views when memory runs low, then asks for a garbage collection.
     */
    @Override
    public void onLowMemory() {
        webView.removeAllViews();
        System.gc();
        super.onLowMemory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Goes back in page history first; only with no history left does the default back
        // handling run and close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
