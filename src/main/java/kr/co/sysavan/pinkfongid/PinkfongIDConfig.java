/*
 * Holds the client settings and server endpoints the sign-in code needs. The constructor records
 * the package name, picks a browser matcher and reads the redirect package name from the app's
 * manifest metadata. setBaseUrl must run after that, as both factories do, because it derives
 * every endpoint and the redirect URI from one base URL and the stored package names.
 * getAuthConfig hands the authorization and token endpoints to AppAuth.
 */
package kr.co.sysavan.pinkfongid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.ExactBrowserMatcher;

public final class PinkfongIDConfig {
    private static final String TAG = "PinkfongIDConfig";

    private final Context mContext;
    // OAuth Client Info
    private String mClientId;
    private String mScope;
    // OAuth End Points
    private Uri mAuthEndpointUri;
    private Uri mTokenEndpointUri;
    private Uri mLogoutEndpointUri;
    private Uri mUserInfoEndpointUri;
    private Uri mProfilePageEndpointUri;
    private Uri mCheckGeoIPEndpointUri;
    // Identify this App
    private String mPackageName;
    private String mPackageNameForOAuthRedirect;
    private Uri mRedirectUri;
    // Misc.
    private boolean mHttpsRequired;
    private BrowserMatcher mBrowserMatcher;

    public static PinkfongIDConfig createInstance(Context context) {
        PinkfongIDConfig config = new PinkfongIDConfig(context);
        config.setBaseUrl("https://auth.example");
        return config;
    }

    public static PinkfongIDConfig createInstanceForTest(Context context) {
        PinkfongIDConfig config = new PinkfongIDConfig(context);
        config.setBaseUrl("https://auth-test.example");
        return config;
    }

    public PinkfongIDConfig(Context context) {
        this.mContext = context;

        // This matcher accepts only the single browser chosen by PIDBrowserMatcher.
        // setBrowserMatcher can replace it.
        this.mBrowserMatcher = new ExactBrowserMatcher(PIDBrowserMatcher.getBestBrowserForPID(mContext));

        this.mClientId = "YOUR_CLIENT_ID";
        this.mHttpsRequired = true;
        this.mPackageName = context.getPackageName();

        try {
            PackageManager pm = this.mContext.getPackageManager();
            // Any failure while reading the metadata, such as an unknown package name, is rethrown
            // unchecked, so construction fails rather than continuing without the metadata.
            ApplicationInfo ai = pm.getApplicationInfo(mPackageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // If there is no metadata, or no pid.pkgnameForRedirect key, the redirect package name
            // stays null. String concatenation in setBaseUrl then writes the text null into the
            // redirect path.
            if (bundle != null) {
                this.mPackageNameForOAuthRedirect = bundle.getString("pid.pkgnameForRedirect");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * For base B and package a.b, login becomes B/androidproxy/a.b/login and token becomes
     * B/oauth2/v1/token/. The redirect is B/appredirect/android/ followed by the redirect package
     * name. Calling this again overwrites every endpoint.
     */
    public void setBaseUrl(String baseUrl) {
        String redirectUrlPackageName = "/androidproxy/" + mPackageName;
        mAuthEndpointUri = Uri.parse(baseUrl + redirectUrlPackageName + "/login");
        mTokenEndpointUri = Uri.parse(baseUrl + "/oauth2/v1/token/");
        mLogoutEndpointUri = Uri.parse(baseUrl + "/oauth2/v1/logout/");
        mUserInfoEndpointUri = Uri.parse(baseUrl + "/oauth2/v1/api/userinfo/");
        mProfilePageEndpointUri = Uri.parse(baseUrl + redirectUrlPackageName + "/profile");
        mCheckGeoIPEndpointUri = Uri.parse(baseUrl + "/oauth2/v1/api/geoip-check/");
        mRedirectUri = Uri.parse(baseUrl + "/appredirect/android/" + mPackageNameForOAuthRedirect);
    }

    @NonNull
    public String getClientId() {
        return mClientId;
    }

    @NonNull
    public String getScope() {
        return mScope;
    }

    @NonNull
    public Uri getRedirectUri() {
        return mRedirectUri;
    }

    @Nullable
    public Uri getAuthEndpointUri() {
        return mAuthEndpointUri;
    }

    @Nullable
    public Uri getTokenEndpointUri() {
        return mTokenEndpointUri;
    }

    @Nullable
    public Uri getLogoutEndpointUri() {
        return mLogoutEndpointUri;
    }

    @Nullable
    public Uri getUserInfoEndpointUri() {
        return mUserInfoEndpointUri;
    }

    @Nullable
    public Uri getProfilePageEndpointUri() {
        return mProfilePageEndpointUri;
    }

    @Nullable
    public Uri getCheckGeoIPEndpointUri() {
        return mCheckGeoIPEndpointUri;
    }

    public boolean isHttpsRequired() {
        return mHttpsRequired;
    }

    @NonNull
    public BrowserMatcher getBrowserMatcher() {
        return mBrowserMatcher;
    }

    /*package*/ AuthorizationServiceConfiguration getAuthConfig() {
        // Builds a new configuration object on each call, using the endpoints as they stand at
        // that moment.
        return new AuthorizationServiceConfiguration(mAuthEndpointUri, mTokenEndpointUri);
    }

    public void setBrowserMatcher(BrowserMatcher browserMatcher) {
        mBrowserMatcher = browserMatcher;
    }

}
