/*
 * Stand-in for FinestWebView (com.thefinestartist:finestwebview), which no registry serves: only
 * the members this project calls. show(url) starts the chosen FinestWebViewActivity on the URL.
 * The stand-in's screen has no menu, so the show-menu setters have nothing to hide.
 */
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {

    public static class Builder {
        private final Activity activity;
        private Class<? extends FinestWebViewActivity> activityClass = FinestWebViewActivity.class;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder showMenuShareVia(boolean show) { return this; }

        public Builder showMenuFind(boolean show) { return this; }

        public Builder showMenuCopyLink(boolean show) { return this; }

        public Builder showMenuOpenWith(boolean show) { return this; }

        public Builder customActivity(Class<? extends FinestWebViewActivity> activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public void show(String url) {
            activity.startActivity(new Intent(activity, activityClass).putExtra(FinestWebViewActivity.EXTRA_URL, url));
        }
    }
}
