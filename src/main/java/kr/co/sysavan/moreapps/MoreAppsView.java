package kr.co.sysavan.moreapps;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The more-apps page in a WebView with a close button. The page talks to the view by links:
 * market://details?id=APP_ID opens that app's store page after the parent gate, moreapps://close
 * closes the page and moreapps://membership closes it and asks for the membership page. Other
 * links load in the page.
 */
public class MoreAppsView extends FrameLayout {

    public interface ShowKidsLockDelegate {
        void showKidsLockForMoreApps(MoreAppsView view, String link, Runnable onSuccess, Runnable onFail);
    }

    public interface OnCloseMoreAppsHandler {
        void onCloseMoreApps(MoreAppsView view, MoreAppsNextActionData data);
    }

    private final ShowKidsLockDelegate kidsLockDelegate;
    private final OnCloseMoreAppsHandler closeHandler;

    MoreAppsView(Context context, String url, ShowKidsLockDelegate kidsLockDelegate, OnCloseMoreAppsHandler closeHandler) {
        super(context);
        this.kidsLockDelegate = kidsLockDelegate;
        this.closeHandler = closeHandler;
        inflate(context, R.layout.moreapps_view, this);
        findViewById(R.id.moreapps_close).setOnClickListener(v -> close(false));
        WebView webView = findViewById(R.id.moreapps_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                return handleLink(link);
            }
        });
        webView.loadUrl(url);
    }

    private boolean handleLink(String link) {
        Uri uri = Uri.parse(link);
        if ("market".equals(uri.getScheme())) {
            String appId = uri.getQueryParameter("id");
            kidsLockDelegate.showKidsLockForMoreApps(this, link,
                    () -> SSMarket.launchMarket(getContext(), SSMarket.findMarket(getContext().getApplicationContext()), appId, true, true),
                    () -> { });
            return true;
        }
        if ("moreapps".equals(uri.getScheme())) {
            close("membership".equals(uri.getHost()));
            return true;
        }
        return false;
    }

    private void close(boolean openMembershipPage) {
        ((ViewGroup) getParent()).removeView(this);
        closeHandler.onCloseMoreApps(this, new MoreAppsNextActionData(openMembershipPage));
    }
}
