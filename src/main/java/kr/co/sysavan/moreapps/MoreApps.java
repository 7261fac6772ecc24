package kr.co.sysavan.moreapps;

import android.app.Activity;
import android.view.ViewGroup;

public class MoreApps {

    /**
     * Lays the more-apps page at url over the activity's content. Links to other apps go through
     * the delegate's parent gate; closing removes the view and calls the handler.
     */
    public static MoreAppsView showMoreAppsView(Activity activity,
                                                String url,
                                                MoreAppsView.ShowKidsLockDelegate kidsLockDelegate,
                                                MoreAppsView.OnCloseMoreAppsHandler closeHandler) {
        MoreAppsView view = new MoreAppsView(activity, url, kidsLockDelegate, closeHandler);
        activity.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }
}
