/*
 * Shows a URI in an in-app web view and sends sign-in redirects back to this app. The outer
 * activity reads the URI from its launching intent and opens a FinestWebView screen backed by
 * PIDLocalWebBrowserImpl, with the share, find, copy-link and open-with menu items hidden. It then
 * closes itself at once. The inner activity catches URLs that start with oauth2- and relaunches
 * them as VIEW intents aimed at this app's own package.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.thefinestartist.finestwebview.FinestWebView;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

public class PIDLocalWebBrowser extends Activity {
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the launching intent has no data, uri is null and uri.toString() throws.
        Uri uri = getIntent().getData();
        new FinestWebView.Builder(this)
            .showMenuShareVia(false)
            .showMenuFind(false)
            .showMenuCopyLink(false)
            .showMenuOpenWith(false)
            .customActivity(PIDLocalWebBrowserImpl.class)
            .show(uri.toString());
        // Finishing right after show removes this activity from the back stack, so only the web
        // view screen remains.
        finish();
    }

    public static class PIDLocalWebBrowserImpl extends FinestWebViewActivity {
        @Override
        protected boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the web view from loading the redirect itself. Other URLs, and
            // any redirect whose relaunch throws, fall through to the default handling.
            if (url.startsWith("oauth2-")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setPackage(getPackageName());
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
