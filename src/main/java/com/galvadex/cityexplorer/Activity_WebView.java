/*
 * Sets up one WebView with caching off and JavaScript on, then loads either the "data" extra as
 * HTML or the "url" extra. A load error swaps in a bundled error page, and PageWebViewClient keeps
 * ordinary links inside the view while handing two schemes to other apps.
 */
package com.galvadex.cityexplorer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/**
 * Shows the "url" extra, or the "data" HTML (zoomable when "zoomable" is set), with the link
 * handling of WebViewFragment.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Activity_WebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.activity_webview);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PageWebViewClient());

        if (getIntent().hasExtra("data")) {
            // Pinch zoom follows the "zoomable" extra, while the on-screen zoom buttons stay
            // hidden either way.
            webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("zoomable", false));
            webView.getSettings().setDisplayZoomControls(false);
            // Using the asset folder as the base lets relative images and links in the HTML
            // resolve to files under assets.
            webView.loadDataWithBaseURL("file:///android_asset/", getIntent().getStringExtra("data"), "text/html", "UTF-8", null);
        } else {
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PageWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Replaces the page that failed with the bundled error page.
            view.loadUrl("file:///android_asset/net_err.htm");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent i;
            if (url.startsWith("safari://")) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url.substring("safari://".length())));
            } else if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse(url));
            } else {
                // Any other link loads in this same WebView; returning true marks the load as
                // already handled.
                view.loadUrl(url);
                return true;
            }
            // resolveActivity returns null when no installed app takes the intent, and
            // startActivity would then throw, so a toast is shown instead.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                Toast.makeText(Activity_WebView.this, "Your device does not support this feature", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    }
}
