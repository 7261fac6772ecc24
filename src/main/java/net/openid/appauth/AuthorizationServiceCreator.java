/*
 * Makes the AuthorizationService that the sign-in flow uses. It lives in AppAuth's package to reach
 * the service's package-private constructor, so that the browser is the first one in
 * BrowserSelectorForAvoidBug's list that the configuration's BrowserMatcher accepts.
 */
package net.openid.appauth;

import android.content.Context;

import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.browser.CustomTabManager;

public final class AuthorizationServiceCreator {

    private AuthorizationServiceCreator() {
    }

    public static AuthorizationService newAuthorizationService(
            Context context, AppAuthConfiguration configuration) {
        BrowserDescriptor browser = null;
        for (BrowserDescriptor candidate : BrowserSelectorForAvoidBug.getAllBrowsers(context)) {
            if (configuration.getBrowserMatcher().matches(candidate)) {
                browser = candidate;
                break;
            }
        }
        return new AuthorizationService(context, configuration, browser,
                new CustomTabManager(context));
    }
}
