/*
 * Immutable outcome of a sign-in call: a success flag, an optional access token, optional response
 * text and an optional AppAuth exception. Factory methods fill these fields for a success or an
 * error, and fromOnActivityResult rebuilds a result from what PIDManagementActivity returns. The
 * helper methods sort a failure into cancelled, network, server or developer error by comparing ex
 * with AppAuth's predefined errors.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.Locale;

import net.openid.appauth.AuthorizationException;

public class PinkfongIDCallbackResult {

    public final boolean success;
    @Nullable public final String accessToken;
    @Nullable public final String responseText;
    @Nullable public final AuthorizationException ex;

    private PinkfongIDCallbackResult(boolean success, String accessToken, String responseText, AuthorizationException ex) {
        this.success = success;
        this.accessToken = accessToken;
        this.responseText = responseText;
        this.ex = ex;
    }

    public static PinkfongIDCallbackResult success(String accessToken) {
        return new PinkfongIDCallbackResult(true, accessToken, null, null);
    }

    public static PinkfongIDCallbackResult success(String accessToken, String responseText) {
        return new PinkfongIDCallbackResult(true, accessToken, responseText, null);
    }

    public static PinkfongIDCallbackResult error(AuthorizationException ex) {
        return new PinkfongIDCallbackResult(false, null, null, ex);
    }

    public static PinkfongIDCallbackResult error(AuthorizationException ex, String responseText) {
        return new PinkfongIDCallbackResult(false, null, responseText, ex);
    }

    public static PinkfongIDCallbackResult result(boolean success, String accessToken, String responseText, AuthorizationException ex) {
        return new PinkfongIDCallbackResult(success, accessToken, responseText, ex);
    }

    public static PinkfongIDCallbackResult fromOnActivityResult(int resultCode, Intent data) {
        // Only RESULT_CANCELED counts as failure, so RESULT_OK gives true.
        boolean success = resultCode != Activity.RESULT_CANCELED;
        if (data != null) {
            // ex is read from the error extras in the intent. The access token is null when the
            // intent has no access_token extra, as on the cancel path.
            AuthorizationException ex = AuthorizationException.fromIntent(data);
            return result(success, data.getStringExtra("access_token"), null, ex);
        } else {
            return result(success, null, null, null);
        }
    }

    /* error type helpers */

    public boolean isAuthCancelled() {
        if (!success && ex != null) {
            // A failure is a cancel when ex equals either the user-cancel or the program-cancel
            // template.
            for (AuthorizationException item : new AuthorizationException[] {
                AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW,
                AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW
            } ) {
                if (item.equals(ex)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isNetworkError() {
        return !success && ex != null && AuthorizationException.GeneralErrors.NETWORK_ERROR.equals(ex);
    }

    public boolean isServerError() {
        if (!success && ex != null) {
            for (AuthorizationException item : new AuthorizationException[] {
                AuthorizationException.GeneralErrors.SERVER_ERROR,
                AuthorizationException.AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE,
            } ) {
                if (item.equals(ex)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isDeveloperError() {
        // Any failure that has an exception but fits none of the other three groups counts as a
        // developer error. A failure with a null ex belongs to no group.
        return !success && ex != null && !isAuthCancelled() && !isNetworkError() && !isServerError();
    }

    public int getErrorCode() {
        // Returns 0 when there is no exception, otherwise the AppAuth error code.
        return ex == null ? 0 : ex.code;
    }

    /**
     * Empty for no exception or for a cancel. Otherwise it is the localized network or server
     * message followed by a newline and "ErrorCode: " plus the code, so code 3 ends in "ErrorCode:
     * 3". Developer errors also get the server message.
     */
    public String getErrorDescription(Context context) {
        if (ex == null) {
            return "";
        }
        if (isAuthCancelled()) {
            return "";
        } else {
            String msg = isNetworkError() ?
                context.getString(R.string.pid_network_error) :
                context.getString(R.string.pid_server_error);
            return msg + String.format(Locale.US, "\nErrorCode: %d", getErrorCode());
        }
    }

}
