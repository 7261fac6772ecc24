/*
 * Picks one installed browser for the sign-in flow and wraps it in a matcher that accepts only
 * that browser. getBestBrowserForPID searches the full browser list up to three times, in a fixed
 * order of preference, and the constructor passes the browser it finds to ExactBrowserMatcher.
 */
package kr.co.sysavan.pinkfongid;

import android.content.Context;

import java.util.List;

import net.openid.appauth.BrowserSelectorForAvoidBug;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.ExactBrowserMatcher;
import net.openid.appauth.browser.VersionedBrowserMatcher;

public class PIDBrowserMatcher extends ExactBrowserMatcher {

    public PIDBrowserMatcher(Context context) {
        super(getBestBrowserForPID(context));
    }

    /**
     * The order is Chrome as a custom tab, then Samsung as a custom tab, then Chrome as a plain
     * browser, then the first entry in the list. An empty list makes get(0) throw.
     */
    public static BrowserDescriptor getBestBrowserForPID(Context context) {
        List<BrowserDescriptor> all = BrowserSelectorForAvoidBug.getAllBrowsers(context);
        for (BrowserDescriptor desc : all) {
            if (VersionedBrowserMatcher.CHROME_CUSTOM_TAB.matches(desc)) {
                return desc;
            }
        }
        for (BrowserDescriptor desc : all) {
            if (VersionedBrowserMatcher.SAMSUNG_CUSTOM_TAB.matches(desc)) {
                return desc;
            }
        }
        for (BrowserDescriptor desc : all) {
            if (VersionedBrowserMatcher.CHROME_BROWSER.matches(desc)) {
                return desc;
            }
        }
        return all.get(0);
    }
}
