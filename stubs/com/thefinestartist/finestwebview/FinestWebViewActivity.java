/*
 * Stand-in for FinestWebView's activity (com.thefinestartist:finestwebview), which no registry
 * serves: a WebView on the URL that FinestWebView.Builder.show passed. Before the web view loads a
 * link it asks shouldOverrideUrlLoading; a subclass returns true to take the link itself.
 */
package com.thefinestartist.finestwebview;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class FinestWebViewActivity extends AppCompatActivity {

    static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return FinestWebViewActivity.this.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    /** Returns false to let the web view load the link. */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
