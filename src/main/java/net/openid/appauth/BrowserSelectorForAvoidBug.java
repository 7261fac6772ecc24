/*
 * Lists the browsers installed on the device for the sign-in flow. Every activity that opens a
 * browsable https VIEW intent counts as a browser, whether or not the package manager hands back
 * its intent filter. A browser that serves custom tabs is listed twice, first as a custom tab and
 * then as a plain browser, and the default browser's entries come first.
 */
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.openid.appauth.browser.BrowserDescriptor;

public final class BrowserSelectorForAvoidBug {
    private static final String ACTION_CUSTOM_TABS_CONNECTION =
            "android.support.customtabs.action.CustomTabsService";

    private BrowserSelectorForAvoidBug() {
    }

    @SuppressWarnings("deprecation")
    public static List<BrowserDescriptor> getAllBrowsers(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        int queryFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PackageManager.MATCH_ALL : 0;

        ResolveInfo defaultInfo = pm.resolveActivity(browserIntent, 0);
        String defaultPackage = defaultInfo != null ? defaultInfo.activityInfo.packageName : null;

        List<BrowserDescriptor> browsers = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo info : pm.queryIntentActivities(browserIntent, queryFlags)) {
            String packageName = info.activityInfo.packageName;
            if (!seen.add(packageName)) {
                continue;
            }
            PackageInfo packageInfo;
            try {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            List<BrowserDescriptor> entries = new ArrayList<>();
            Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                entries.add(new BrowserDescriptor(packageInfo, true));
            }
            entries.add(new BrowserDescriptor(packageInfo, false));
            browsers.addAll(packageName.equals(defaultPackage) ? 0 : browsers.size(), entries);
        }
        return browsers;
    }
}
