/*
 * Runs one OAuth authorization-code sign-in as its own activity and hands the outcome back to its
 * caller as an activity result. The caller builds the launch intent with
 * createStartForResultIntent, and onCreate restores the serialized request. The first onResume
 * sends the request through AppAuth's AuthorizationManagementActivity in the chosen browser, with
 * completion and cancel PendingIntents that both reopen this activity. The reopening intent
 * arrives in onNewIntent, and the next onResume reads its boolean extra. A returned code is then
 * exchanged for tokens through the shared PinkfongID instance, and every ending finishes the
 * activity and resets the flow start time.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.browser.customtabs.CustomTabsIntent;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.internal.Logger;

public class PIDManagementActivity extends Activity {
    /**
     * Boolean extra set to true on the completion intent and false on the cancel intent. Its
     * presence is what marks an incoming intent as a browser result.
     */
    static final String EXTRA_RESULT_SUCC = "extrafailed";
    private static final String TAG = "PID";
    /**
     * onActivityResult handles results only for this request code.
     */
    private static final int RC_AUTH = 100;
    @VisibleForTesting
    static final String KEY_AUTHORIZATION_STARTED = "authStarted";
    @VisibleForTesting
    static final String KEY_AUTH_REQUEST = "authRequest";

    // the authorization request object that we will send out
    @Nullable private AuthorizationRequest mAuthRequest;
    /**
     * Once the browser has been launched, this makes later onResume calls look for a result
     * instead of starting a second flow. It is saved and restored when the activity is recreated.
     */
    private boolean mAuthorizationStarted = false;
    /**
     * Set when a result with extras starts being processed. While it is set, onBackPressed does
     * nothing.
     */
    private boolean mHandleResultFromBrowserStarted = false;

    /**
     * Uses the custom tab intent when the selected browser descriptor supports custom tabs,
     * otherwise a plain VIEW intent. Either way the intent is pinned to that browser's package and
     * carries the request URI.
     */
    private Intent prepareAuthorizationRequestIntent(
            AuthorizationRequest authRequest,
            CustomTabsIntent customTabsIntent) {
        AuthorizationService authService = PinkfongID.getInstance(this).getAuthService();
        Intent intent;
        Uri authUri = authRequest.toUri();
        if (authService.getBrowserDescriptor().useCustomTab) {
            intent = customTabsIntent.intent;
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }
        intent.setPackage(authService.getBrowserDescriptor().packageName);
        intent.setData(authUri);
        Logger.debug("Using %s as browser for auth, custom tab = %s",
                intent.getPackage(),
                authService.getBrowserDescriptor().useCustomTab.toString());
        Logger.debug("Initiating authorization request to %s",
                authRequest.configuration.authorizationEndpoint);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh launch reads the request from the launch extras. A recreation reads both the
        // request and the started flag from saved state.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            extractState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume, build the completion and cancel routes and launch the browser.
        if (!mAuthorizationStarted) {
            Intent completionIntent = new Intent(this, PIDManagementActivity.class);
            Intent cancelIntent = new Intent(this, PIDManagementActivity.class);
            completionIntent.putExtra(EXTRA_RESULT_SUCC, true);
            // SINGLE_TOP together with CLEAR_TOP brings the existing instance back to the top and
            // delivers the intent to onNewIntent, instead of stacking a new copy.
            completionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cancelIntent.putExtra(EXTRA_RESULT_SUCC, false);
            cancelIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CustomTabsIntent.Builder intentBuilder =
                    PinkfongID.getInstance(this).getAuthService().createCustomTabsIntentBuilder(
                            mAuthRequest.toUri());
            intentBuilder.setShowTitle(true);
            Intent intent = prepareAuthorizationRequestIntent(mAuthRequest,
                    intentBuilder.build());
            // AuthorizationManagementActivity shows the browser intent and later fires either the
            // completion or the cancel PendingIntent. They are mutable because AppAuth fills in
            // the result extras when it sends them.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            startActivity(AuthorizationManagementActivity.createStartIntent(
                    this,
                    mAuthRequest,
                    intent,
                    PendingIntent.getActivity(this, 0, completionIntent, flags),
                    PendingIntent.getActivity(this, 0, cancelIntent, flags)));

            // Because this is set after launching, the resume that happens on return from the
            // browser takes the else branch.
            mAuthorizationStarted = true;
        } else {
            // Authorization already started: the result arrives with the intent delivered to this activity.
            if (getIntent().hasExtra(EXTRA_RESULT_SUCC)) {
                handleResultFromBrowser(getIntent().getBooleanExtra(EXTRA_RESULT_SUCC, false), getIntent());
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mHandleResultFromBrowserStarted) {
            return;
        }

        super.onBackPressed();
    }

    protected void handleResultFromBrowser(boolean succ, Intent data) {
        // A false flag, a null intent or an intent with no extras is treated as a user cancel.
        // That error intent goes to the Intent overload, which leaves the auth service in place.
        if (!succ || data == null || data.getExtras() == null) {
            Logger.debug("Authorization flow canceled by user");
            handleAuthorizationCanceled(AuthorizationException.fromTemplate(
                    AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW, null).toIntent());
            return;
        }
        mHandleResultFromBrowserStarted = true;

        AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = AuthorizationException.fromIntent(data);

        // Either a response or an exception is enough to update the shared auth state.
        if (response != null || ex != null) {
            PinkfongID.getInstance(this).updateAfterAuthorization(response, ex);
        }

        // There are three outcomes: a code is exchanged for tokens, an exception ends the flow
        // with that error, and neither ends it with the OTHER template error.
        if (response != null && response.authorizationCode != null) {
            // Exchange the authorization code for a token.
            PinkfongID.getInstance(this).updateAfterAuthorization(response, ex);
            exchangeAuthorizationCode(response);
        } else if (ex != null) {
            Logger.error("Authorization flow failed: " + ex.getMessage());
            handleAuthorizationCanceled(ex);
        } else {
            Logger.error("No authorization state retained - reauthorization required");
            handleAuthorizationCanceled(AuthorizationException.fromTemplate(
                    AuthorizationException.AuthorizationRequestErrors.OTHER, null).toIntent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_AUTH) {
            // Any result code other than RESULT_CANCELED counts as success, so RESULT_OK or a
            // custom code both pass.
            handleResultFromBrowser(resultCode != RESULT_CANCELED, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the following onResume see the flag carried by the
        // completion or cancel intent.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        state.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted);
        // Saving the request lets extractState rebuild it after the activity is recreated.
        // mAuthRequest must be non-null at this point.
        state.putString(KEY_AUTH_REQUEST, mAuthRequest.jsonSerializeString());
    }

    @MainThread
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        Logger.debug("Exchanging authorization code");
        // The token request is built from the authorization response, and the lambda routes
        // AppAuth's callback to handleCodeExchangeResponse.
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                (tokenResponse, tokenException) -> handleCodeExchangeResponse(tokenResponse, tokenException));
    }

    @MainThread
    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback callback) {
        // The token request is sent with no client authentication attached.
        PinkfongID.getInstance(this).getAuthService().performTokenRequest(
                request,
                NoClientAuthentication.INSTANCE,
                callback);
    }

    @WorkerThread
    private void handleCodeExchangeResponse(@Nullable TokenResponse tokenResponse, @Nullable AuthorizationException authException) {
        PinkfongID pinkfongID = PinkfongID.getInstance(this);
        // Success is judged by PinkfongID.isAuthorized after the response has been applied, not by
        // whether tokenResponse is non-null.
        pinkfongID.updateAfterTokenResponse(tokenResponse, authException);
        if (!pinkfongID.isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((authException != null) ? authException.error : "");
            Logger.error(message);
            // If the exchange left the state unauthorized without any exception, the OTHER
            // template error is reported instead.
            if (authException != null) {
                handleAuthorizationCanceled(authException);
            } else {
                handleAuthorizationCanceled(AuthorizationException.fromTemplate(
                        AuthorizationException.AuthorizationRequestErrors.OTHER, null));
            }
        } else {
            handleAuthorizationComplete();
        }
    }

    /**
     * Returns RESULT_OK, with the access token under access_token when an auth state exists. It
     * then finishes, disposes the auth service and resets the flow start time.
     */
    private void handleAuthorizationComplete() {
        Intent data = new Intent();
        AuthState authState = PinkfongID.getInstance(this).getAuthState();
        if (authState != null)
            data.putExtra("access_token", authState.getAccessToken());
        setResult(RESULT_OK, data);
        finish();
        PinkfongID.getInstance(this).disposeAuthService();
        PinkfongID.getInstance(this).resetAuthStartFlowTime();
    }

    private void handleAuthorizationCanceled(AuthorizationException ex) {
        // The exception is packed into an error intent so the caller can read it back with
        // AuthorizationException.fromIntent.
        setResult(RESULT_CANCELED, AuthorizationException.fromTemplate(ex, null).toIntent());
        finish();
        PinkfongID.getInstance(this).disposeAuthService();
        PinkfongID.getInstance(this).resetAuthStartFlowTime();
    }

    private void handleAuthorizationCanceled(Intent data) {
        // Used when the error is already packed in an intent. Unlike the other overload, it does
        // not dispose the auth service.
        setResult(RESULT_CANCELED, data);
        finish();
        PinkfongID.getInstance(this).resetAuthStartFlowTime();
    }

    private void extractState(Bundle state) {
        // With no state there is no request to send, so the activity finishes and the caller gets
        // the default RESULT_CANCELED with no data.
        if (state == null) {
            Logger.warn("No stored state - unable to handle response");
            finish();
            return;
        }
        try {
            // A missing or malformed JSON string also lands in the catch block, and the activity
            // finishes.
            mAuthRequest = AuthorizationRequest.jsonDeserialize(state.getString(KEY_AUTH_REQUEST));
        } catch (Exception ex) {
            finish();
            return;
        }

        // Defaults to false when absent, as it is on a fresh launch from
        // createStartForResultIntent.
        mAuthorizationStarted = state.getBoolean(KEY_AUTHORIZATION_STARTED, false);
    }

    /**
     * Only the serialized request goes into the extras. The started flag is absent, so
     * extractState reads it as false.
     */
    public static Intent createStartForResultIntent(Context context, AuthorizationRequest authRequest) {
        Intent intent = new Intent(context, PIDManagementActivity.class);
        intent.putExtra(KEY_AUTH_REQUEST, authRequest.jsonSerializeString());
        return intent;
    }
}
