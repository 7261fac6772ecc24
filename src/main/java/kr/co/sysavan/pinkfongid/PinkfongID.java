/*
 * Wraps the AppAuth library in one process-wide entry point. It signs users in through an
 * authorization-code flow, keeps tokens fresh, logs out, fetches user info and checks a geo-IP
 * endpoint. Auth state is kept in step across three places: an in-memory AtomicReference, a JSON
 * copy in private SharedPreferences, and values exchanged through PIDAuthStateShareProvider, which
 * sync and syncFromSharedValue reconcile by update time and refresh token. initialize must run
 * first, because nearly every path reads mConfiguration and the AuthorizationService built from
 * it. Token-needing calls go through performActionWithFreshTokens, which merges concurrent
 * refreshes into one token request; network work and login launches run on one background thread,
 * and results reach callers on the main thread.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.browser.customtabs.CustomTabsIntent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceCreator;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.Preconditions;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;
import net.openid.appauth.internal.UriUtil;

import org.json.JSONObject;

/**
 * PinkfongID main class, providing finger point access to all SDK methods.
 *
 * Represents the shared state with AppAuth library, including the current authorization state,
 * along with the configuration that is in use
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class PinkfongID {
    @NonNull
    public static final String TAG = "PID";
    // Window in milliseconds during which a second login or signup start is ignored by
    // doLoginWithActivityForResult.
    private static final long PREVENT_DOUBLE_AUTH_START_TIMEMILLS = 2000;

    // Private preferences file holding the serialized AuthState under KEY_STATE and the last
    // successful geo-IP answer.
    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";
    // Keys into the ContentValues exchanged through PIDAuthStateShareProvider; syncFromSharedValue
    // copies them into the local auth state and the user fields.
    private static final String KEYNAME_REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String KEYNAME_USER_ID = "USERID";
    private static final String KEYNAME_USER_EMAIL = "EMAIL";

    // Preference keys for the last successful geo-IP answer, read back by checkGeoIP when a fresh
    // request fails.
    private static final String KEYNAME_CHECKGEOIP_AVAILABLE = "local_checkgeoip_available";
    private static final String KEYNAME_CHECKGEOIP_COUNTRYCODE = "local_checkgeoip_countrycode";

    // Posts work to the main thread; result callbacks are handed to callers through it.
    public static final Executor MAIN_THREAD_EXECUTOR = new Utils.MainThreadExecutor();

    // Created lazily by getInstance; tryGetInstance returns it without creating one, so that call
    // may yield null.
    @Nullable
    private static PinkfongID sInstance = null;

    // Built by createAuthServiceAndRequest and released by disposeAuthService; null before
    // initialize and after disposal.
    @Nullable
    private AuthorizationService mAuthService;
    private final SharedPreferences mPrefs;
    private final Context mContext;

    // Lock for mPendingActions. A non-null list means a refresh token request is in flight, and
    // the list holds every callback waiting for its result.
    private final Object mPendingActionsSyncObject = new Object();
    private List<PinkfongIDCallback> mPendingActions;

    // Set by initialize; most methods read it, so they need initialize to have run first.
    private PinkfongIDConfig mConfiguration;
    // Copies of the shared user id and email, overwritten by syncFromSharedValue; 0 and the empty
    // string mean no signed-in user.
    private long mUserID = 0;
    private String mUserEmail = "";
    // Wall-clock time of the last auth flow start, or 0 after resetAuthStartFlowTime, used by the
    // double-start guard.
    private long mAuthStartFlowTime = 0;

    // Serializes reads and writes of KEY_STATE in mPrefs; the in-memory copy is filled lazily by
    // getAuthState.
    private final ReentrantLock mPrefsLock = new ReentrantLock();
    private final AtomicReference<AuthState> mCurrentAuthState = new AtomicReference<>();
    // A single background thread, so login launches, logout and user-info requests and geo-IP
    // checks run one at a time in submission order.
    private ExecutorService mExecutor;

    // Geo-IP result reused by checkGeoIP until initialize clears it.
    private PinkfongIDCheckGeoIPCallbackResult mCheckGeoIPResult;

    /**
     * Retrieve the main entry point into the PinkfongId library for the provided Context.
     * Creates the instance if it does not yet exist.
     */
    @AnyThread
    public static PinkfongID getInstance(@NonNull Context context) {
        // Only the application context is kept, so the singleton does not hold a caller's Activity
        // alive.
        if (sInstance == null) {
            sInstance = new PinkfongID(context.getApplicationContext());
        }

        return sInstance;
    }

    static PinkfongID tryGetInstance() {
        return sInstance;
    }

    private PinkfongID(@NonNull Context context) {
        mContext = context.getApplicationContext();
        mExecutor = Executors.newSingleThreadExecutor();

        // Opened once; readAuthState, writeState and checkGeoIP all share this file.
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    //region initializing

    /**
     * Initialize PinkfongId with the provided configuration.
     */
    public void initialize(PinkfongIDConfig configuration) {
        // The configuration is stored before sync because syncFromSharedValue and readAuthState
        // may build a new AuthState from it.
        this.mConfiguration = configuration;
        sync();

        // If the current state carries no service configuration, it is replaced by a blank state
        // bound to the configured endpoints, holding no refresh token.
        if(getAuthState().getAuthorizationServiceConfiguration() == null)
            replaceAuthState(new AuthState(this.mConfiguration.getAuthConfig()));

        // Forcing a new AuthorizationService lets a new configuration's browser matcher take
        // effect; clearing the geo-IP cache makes the next checkGeoIP ask the server again.
        createAuthServiceAndRequest(true);
        mCheckGeoIPResult = null;
    }

    //endregion
    //region get userinfo

    /**
     * 사용자의 ID(primary key)를 조회한다.
     */
    public long getUserID() {
        return mUserID;
    }

    /**
     * 사용자의 이메일을 조회한다.
     */
    public String getUserEmail() {
        return mUserEmail;
    }

    //endregion
    //region activity 관련

    /**
     * Login activity를 실행한다.
     * @param activity login activity를 실행시킬 activity(activity.startActivityForResult로 실행됨.)
     * @param requestCode requestCode
     */
    public void login(Activity activity, int requestCode) {
        // An existing AuthorizationService is reused; the request is built and the activity
        // launched on mExecutor.
        createAuthServiceAndRequest(false);
        mExecutor.submit(() -> doLoginWithActivityForResult(activity, false, requestCode));
    }

    /**
     * PinkfongID 1.0 에서 사용한 refresh token을 사용해 로그인한다.
     */
    public void loginWithLegacyToken(
            String legacyRefreshToken,
            @Nullable PinkfongIDCallback callback) {
        loginWithLegacyToken(legacyRefreshToken, callback, false);
    }

    public void loginWithLegacyToken(
            String legacyRefreshToken,
            @Nullable PinkfongIDCallback callback,
            boolean refresh) {
        // When already authorized and refresh is false, the legacy token is ignored and the
        // callback gets the result of the normal fresh-token path.
        if (isAuthorized() && !refresh) {
            performActionWithFreshTokens((result) -> {
                if(callback != null) callback.execute(result);
            });
            return;
        }

        // The legacy token goes into the shared values with user id and email cleared; both are
        // filled again from the access token payload in updateAfterTokenResponse once a refresh
        // succeeds.
        ContentValues values = PIDAuthStateShareProvider.getSharedValues(mContext);
        values.put(KEYNAME_REFRESH_TOKEN, legacyRefreshToken);
        values.put(KEYNAME_USER_ID, 0L);
        values.put(KEYNAME_USER_EMAIL, "");
        PIDAuthStateShareProvider.setSharedValue(mContext, values, true);

        // Null removes the stored JSON and empties the cached reference, so syncFromSharedValue
        // reads the state again, finds it lacks the legacy token and builds a state holding it.
        replaceAuthState(null);

        syncFromSharedValue();

        // The state built from the legacy token has no access token, so this goes through a
        // refresh-token request whose result reaches the callback.
        performActionWithFreshTokens((result) -> {
            if(callback != null) callback.execute(result);
        });
    }

    /**
     * Signup activity를 실행한다.
     * @param activity signup activity를 실행시킬 activity(activity.startActivityForResult로 실행됨.)
     * @param requestCode requestCode
     */
    public void signup(Activity activity, int requestCode) {
        // Same as login, except the request adds go_signup so the server is asked for the signup
        // screen.
        createAuthServiceAndRequest(false);
        mExecutor.submit(() -> doLoginWithActivityForResult(activity, true, requestCode));
    }

    // Lets the next login or signup start at once: the guard then subtracts 0 from the current
    // time, which is far beyond the 2000 ms window.
    void resetAuthStartFlowTime() {
        mAuthStartFlowTime = 0;
    }

    // Builds an authorization-code request and launches PIDManagementActivity for result from the
    // caller's activity. A start within PREVENT_DOUBLE_AUTH_START_TIMEMILLS of the previous one is
    // dropped silently. For example, after a start at 10000 ms a call at 11500 ms gives 1500 <
    // 2000 and returns, while one at 12500 ms proceeds.
    @WorkerThread
    private void doLoginWithActivityForResult(
            Activity activity,
            boolean signup,
            int requestCode) {
        // prevent double start auth flow
        if(System.currentTimeMillis() - mAuthStartFlowTime < PREVENT_DOUBLE_AUTH_START_TIMEMILLS)
            return;

        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                this.mConfiguration.getAuthConfig(),
                this.mConfiguration.getClientId(),
                "code",
                this.mConfiguration.getRedirectUri());

        // Extra query parameters carry the package name and version name, plus UTM source and
        // medium derived from the package name.
        Map<String, String> additionalParameters = new HashMap<>();
        fillAppInfoToParameters(additionalParameters);
        fillUTMInfoToParameters(additionalParameters);

        // 회원가입 화면 보여주기
        if(signup)
            additionalParameters.put("go_signup", "true");

        builder.setAdditionalParameters(additionalParameters);
        AuthorizationRequest request = builder.build();

        // Stamped just before the launch so a second tap arriving meanwhile is caught by the
        // guard.
        mAuthStartFlowTime = System.currentTimeMillis();

        Intent intent = PIDManagementActivity.createStartForResultIntent(mContext, request);
        activity.startActivityForResult(intent, requestCode);
    }

    //endregion
    //region internal object create, dispose, check

    AuthorizationService getAuthService() {
        return this.mAuthService;
    }

    // Nulling the field lets createAuthServiceAndRequest build a new service on its next call.
    void disposeAuthService() {
        if(this.mAuthService != null) {
            this.mAuthService.dispose();
            this.mAuthService = null;
        }
    }

    // With forceCreate false an existing service is kept; otherwise any old one is disposed before
    // a new one is built with the configured browser matcher and AppAuth's default connection
    // builder.
    private void createAuthServiceAndRequest(boolean forceCreate) {
        if(mAuthService != null && !forceCreate)
            return;

        disposeAuthService();

        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(this.mConfiguration.getBrowserMatcher());
        builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);

        this.mAuthService = AuthorizationServiceCreator.newAuthorizationService(
                mContext, builder.build());
    }

    //endregion
    //region get auth info

    @AnyThread
    public boolean isAuthorized() {
        // Authorized only means a non-empty refresh token is held; the access token may be
        // expired.
        return !TextUtils.isEmpty(getRefreshToken());
    }

    @Nullable
    public String getRefreshToken() {
        return getAuthState().getRefreshToken();
    }

    //endregion
    //region sync

    private static long Long2long(Long l) {
        // A missing value maps to 0, so an absent update time counts as the oldest.
        return l != null ? l : 0;
    }

    /**
     * 다른 앱과 로그인 상태를 동기화 한다.
     */
    public void sync() {
        // The side with the newer update time overwrites the older, and equal times, including
        // both missing, change nothing. For example, shared 500 and prefer 300 send the shared
        // values to updateToAll, while shared 300 and prefer 500 hand the prefer values to
        // setSharedValue.
        ContentValues sharedValues = PIDAuthStateShareProvider.getSharedValues(mContext);
        ContentValues preferValues = PIDAuthStateShareProvider.queryPrefer(mContext);
        // A null query result counts as empty, so its update time becomes 0 and the shared values
        // win whenever their update time is above 0.
        if(preferValues == null) preferValues = new ContentValues();

        long preferUpdateTime = Long2long(
                preferValues.getAsLong(PIDAuthStateShareProvider.KEYNAME_UPDATETIME));

        // provider 에 저장된 값이 더 최신이면, provider 를 업데이트 한다.
        long sharedUpdateTime = Long2long(
                sharedValues.getAsLong(PIDAuthStateShareProvider.KEYNAME_UPDATETIME));
        if(sharedUpdateTime > preferUpdateTime) {
            PIDAuthStateShareProvider.updateToAll(mContext, sharedValues);
        }
        // prefer 값이 provider 에 저장된 값보다 최신이면, provider값을 업데이트 한다.
        else if(sharedUpdateTime < preferUpdateTime) {
            PIDAuthStateShareProvider.setSharedValue(mContext, preferValues, false);
        }

        // Whichever side won, the local state and user fields are then aligned with the shared
        // values.
        syncFromSharedValue();
    }

    // Rebuilds the local auth state only when the local and shared refresh tokens differ. A
    // missing or empty shared token yields a blank state without a refresh token, which is how
    // logout signs this instance out.
    void syncFromSharedValue() {
        // 로컬의 refresh token이 공유저장소의 refresh token 과 다를 때,
        // 새 refresh token을 local auth state로 replace 한다.
        String refreshToken = getAuthState().getRefreshToken();
        String sharedRefreshToken = PIDAuthStateShareProvider.getSharedValue(mContext,
                KEYNAME_REFRESH_TOKEN,
                "");
        if(!TextUtils.equals(sharedRefreshToken, refreshToken)) {
            Log.i(TAG, "sync - new refresh token found");
            replaceAuthState(createAuthState(sharedRefreshToken));
        }

        // User id and email are refreshed on every call, whether or not the token changed.
        mUserID = PIDAuthStateShareProvider.getSharedValue(mContext, KEYNAME_USER_ID, 0L);
        mUserEmail = PIDAuthStateShareProvider.getSharedValue(mContext, KEYNAME_USER_EMAIL, "");
    }

    //endregion
    //region logout

    /**
     * 로그아웃 한다.
     * 로그인 한 모든 앱이 로그아웃 처리 된다.
     * @param callback 로그아웃 결과를 반환하는 callback(optional)
     */
    public void logout(@Nullable PinkfongIDCallback callback) {
        // Defaults to also asking the server to end the session.
        logout(callback, true);
    }

    /**
     * 로그아웃 한다.
     * logoutServer 가 false일 경우, 서버에 로그아웃을 요청하지 않고,
     * local에 저장된 모든 auth data를 삭제한다.
     * @param callback 로그아웃 결과를 반환하는 callback(optional)
     * @param logoutServer true일 경우 서버에 로그아웃 요청, false일 경우 서버에 로그아웃 요청안함.
     */
    public void logout(@Nullable PinkfongIDCallback callback,
                       boolean logoutServer) {
        // Goes through the fresh-token path without forcing a refresh, so an expired access token
        // is renewed before it is used as the bearer. A failed refresh still clears local data but
        // skips the server call.
        performActionWithFreshTokens(false,
                null,
                (result) -> {
                    // Read before the shared values are cleared, since sync below replaces the
                    // local state with one holding no refresh token.
                    String refreshToken = getRefreshToken();

                    // 간단하게 shared value를 변경한다.
                    ContentValues values = PIDAuthStateShareProvider.getSharedValues(mContext);
                    values.put(KEYNAME_REFRESH_TOKEN, "");
                    values.put(KEYNAME_USER_ID, 0L);
                    values.put(KEYNAME_USER_EMAIL, "");
                    PIDAuthStateShareProvider.setSharedValue(mContext, values, true);

                    // sync sees the empty shared token and resets the local state, user id and
                    // email.
                    sync();

                    // The server logout runs on mExecutor and reports its own result; the early
                    // return keeps the callback from also getting the refresh result.
                    if (result.success && logoutServer) {
                        mExecutor.submit(() -> {
                            String json = null;
                            AuthorizationException ex = null;
                            InputStream is = null;
                            HttpURLConnection urlConnection = null;

                            try {
                                urlConnection = (HttpURLConnection) (new URL(mConfiguration.getLogoutEndpointUri().toString())).openConnection();
                                // The bearer is the fresh access token, while the form body posts
                                // the refresh token saved before clearing, the client id and app
                                // info.
                                urlConnection.setRequestProperty("Authorization", "Bearer " + result.accessToken);
                                urlConnection.setRequestMethod("POST");
                                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                urlConnection.setDoOutput(true);

                                Map<String, String> params = new HashMap<>();
                                params.put("client_id", mConfiguration.getClientId());
                                params.put("refresh_token", refreshToken);
                                fillAppInfoToParameters(params);

                                String postParams = UriUtil.formUrlEncode(params);
                                urlConnection.setRequestProperty("Content-Length", String.valueOf(postParams.length()));

                                OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                                writer.write(postParams);
                                writer.flush();
                                writer.close();

                                // Non-2xx responses are read from the error stream so the server's
                                // body still reaches the callback.
                                if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300) {
                                    is = urlConnection.getErrorStream();
                                } else {
                                    is = urlConnection.getInputStream();
                                }

                                json = Utils.readInputStream(is);
                                Log.i(TAG, json + "");
                            } catch (MalformedURLException urlEx) {
                                Log.e(TAG, "Failed to parse l response");
                                ex = AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST;
                            } catch (IOException ioEx) {
                                Log.e(TAG, "Network error when request logout endpoint", ioEx);
                                ex = AuthorizationException.GeneralErrors.NETWORK_ERROR;
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                                ex = AuthorizationException.AuthorizationRequestErrors.OTHER;
                            } finally {
                                Utils.closeQuietly(is);
                                if (urlConnection != null) urlConnection.disconnect();
                            }

                            // Success depends only on whether an exception was caught, so a
                            // non-2xx body is still delivered as response text; no access token is
                            // passed since the session has ended.
                            if (callback != null) {
                                final AuthorizationException logoutException = ex;
                                final String responseText = json;

                                MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(
                                        PinkfongIDCallbackResult.result(
                                                logoutException == null,
                                                null,
                                                responseText,
                                                logoutException)));
                            }
                        });
                        return;
                    }

                    // 서버 로그아웃이 없을때만, callback 이 여기서 바로 실행되야 한다.
                    if (callback != null) {
                        // The result passed through here is the unchanged outcome of the
                        // fresh-token step.
                        MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(result));
                    }
                });
    }

    //endregion
    //region get refresh token

    private void fillAppInfoToParameters(Map<String, String> params) {
        // If the package cannot be found, the version stays null and is still put into the map.
        String appVersion = null;

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        params.put("app_bundle_or_pkg", mContext.getPackageName());
        params.put("app_version", appVersion);
    }

    // Both UTM values are computed by Utils from the package name.
    private void fillUTMInfoToParameters(Map<String, String> params) {
        String pkgName = mContext.getPackageName();

        // UTM source
        String source = Utils.getUTMSource(pkgName);
        params.put("utm_source", source);

        // UTM medium
        String medium = Utils.getUTMMedium(pkgName);
        params.put("utm_medium", medium);
    }

    //endregion
    //region internal update

    /**
     * Returns the current authorization state.
     */
    @AnyThread
    @NonNull
    public AuthState getAuthState() {
        // Lazily loads from preferences; compareAndSet makes concurrent first callers end up with
        // the same instance, the loser discarding its own read.
        if(mCurrentAuthState.get() != null)
            return mCurrentAuthState.get();

        AuthState state = readAuthState();

        if(mCurrentAuthState.compareAndSet(null, state))
            return state;

        return mCurrentAuthState.get();
    }

    /**
     * Replaces the {@link AuthState} associated with this instance.
     */
    @AnyThread
    @NonNull
    private AuthState replaceAuthState(@NonNull AuthState state) {
        // Preferences are written before the cache is set. Null removes the stored JSON and
        // empties the cache, so the next getAuthState reads preferences again.
        writeState(state);
        mCurrentAuthState.set(state);

        return state;
    }

    /**
     * Called when the authorization flow returns a response,
     * updating the authorization state accordingly.
     */
    @AnyThread
    @NonNull
    AuthState updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException ex) {
        // The cached state is updated in place and then persisted.
        AuthState current = getAuthState();

        current.update(response, ex);

        return replaceAuthState(current);
    }

    /**
     * Called when a token request returns a response,
     * updating the authorization state and the shared values accordingly.
     */
    @AnyThread
    @NonNull
    AuthState updateAfterTokenResponse(
            @Nullable TokenResponse response,
            @Nullable AuthorizationException ex) {
        // After the state is updated and persisted, the refresh token and the user id and email
        // decoded from the access token are pushed to the shared values, and sync then realigns
        // everything.
        AuthState current = getAuthState();

        current.update(response, ex);
        replaceAuthState(current);

        // A copy is edited so the equality check below can tell whether anything changed.
        ContentValues oldValues = PIDAuthStateShareProvider.getSharedValues(mContext);
        ContentValues newValues = new ContentValues(oldValues);
        if(response != null) {
            // With no response the shared values are left as they were.
            newValues.put(KEYNAME_REFRESH_TOKEN, response.refreshToken);

            if (!TextUtils.isEmpty(response.accessToken)) {
                // The access token is read as a JWT: for "aaa.bbb.ccc" the split gives three parts
                // and tokens[1], "bbb", is decoded as the payload. Absent claims fall back to the
                // current mUserID and mUserEmail, and a parse error is only logged.
                String[] tokens = response.accessToken.split("\\.");
                if (tokens.length > 1) {
                    try {
                        JSONObject payload = Utils.parseJwtSection(tokens[1]);
                        newValues.put(KEYNAME_USER_ID, payload.optLong("user_id", mUserID));
                        newValues.put(KEYNAME_USER_EMAIL, payload.optString("email", mUserEmail));
                    }
                    catch (Exception aex) {
                        Log.e(TAG, "", aex);
                    }
                }
            }
        }

        // The shared store is written only when a value actually changed.
        if(!newValues.equals(oldValues))
            PIDAuthStateShareProvider.setSharedValue(mContext, newValues, true);

        // sync then brings the user fields and, if the token differs, the local state in line with
        // the shared values.
        sync();

        return current;
    }

    /**
     * Reads the current authorization state
     */
    @AnyThread
    @NonNull
    private AuthState readAuthState() {
        // If deserialization throws, it is logged and a blank state for the configured endpoints
        // is returned, which needs mConfiguration to be set.
        mPrefsLock.lock();
        try {
            String currentState = mPrefs.getString(KEY_STATE, null);
            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding");
                return new AuthState(mConfiguration.getAuthConfig());
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    /**
     * Writes the provided authorization state to shared preferences
     */
    @AnyThread
    private void writeState(@Nullable AuthState state) {
        mPrefsLock.lock();
        try {
            // apply writes to disk asynchronously, but later reads through mPrefs see the change
            // at once.
            SharedPreferences.Editor editor = mPrefs.edit();
            if (state == null) {
                editor.remove(KEY_STATE);
            } else {
                editor.putString(KEY_STATE, state.jsonSerializeString());
            }

            editor.apply();
        } finally {
            mPrefsLock.unlock();
        }
    }

    // Builds a state holding only a refresh token, with no network call, by feeding AuthState a
    // synthetic refresh_token request and a bearer response. It carries no access token, so
    // AuthState reports that a refresh is needed; an empty token gives a blank state.
    private AuthState createAuthState(String refreshToken) {
        AuthState authState = new AuthState(mConfiguration.getAuthConfig());
        if(!TextUtils.isEmpty(refreshToken)) {
            TokenRequest tr = new TokenRequest.Builder(
                    this.mConfiguration.getAuthConfig(),
                    this.mConfiguration.getClientId())
                    .setGrantType("refresh_token")
                    .setRefreshToken(refreshToken)
                    .build();
            TokenResponse.Builder trb = new TokenResponse.Builder(tr);
            trb.setRefreshToken(refreshToken);
            trb.setTokenType("bearer");
            authState.update(trb.build(), null);
        }

        return authState;
    }

    //endregion
    //region refresh

    /**
     * PinkfongID 초기화 때 사용한 configuration을 반환한다.
     */
    public PinkfongIDConfig getPIDConfiguration() {
        return mConfiguration;
    }

    // Blocks until the fresh-token path finishes. The latch is released in a callback posted
    // through MAIN_THREAD_EXECUTOR, so calling this on the main thread would wait on the very
    // thread that must release it. An interrupt is only logged.
    @WorkerThread
    public void refreshAccessToken() {
        final CountDownLatch latch = new CountDownLatch(1);

        performActionWithFreshTokens((result) -> latch.countDown());

        try {
            latch.await();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    // Always sends a token request, even while the current access token is still valid.
    @AnyThread
    public void refreshAccessToken(@Nullable PinkfongIDCallback callback) {
        performActionWithFreshTokens(
                true,
                null,
                (result) -> {
                    if(callback != null) callback.execute(result);
                });
    }

    //endregion
    //region profile page

    @AnyThread
    public void showProfilePage(Activity activity, int requestCode) {
        // Ensures mAuthService exists, since the custom tab builder below reads it.
        createAuthServiceAndRequest(false);

        performActionWithFreshTokens( (result) -> {
            // On failure the caller's activity starts Utils.TemoFailAcitivty for result with the
            // same request code instead of the profile page.
            if(!result.success) {
                Intent errIntent = new Intent(activity, Utils.TemoFailAcitivty.class);
                activity.startActivityForResult(errIntent, requestCode);
                return;
            }

            mExecutor.submit(() -> {
                Map<String, String> params = new HashMap<>();
                fillAppInfoToParameters(params);
                fillUTMInfoToParameters(params);

                params.put("client_id", mConfiguration.getClientId());
                params.put("token", result.accessToken);

                // Pairs are written as key=value and joined with '&' in HashMap iteration order,
                // which is unspecified; the access token is sent as token.
                List<String> paramStrings = new ArrayList<>();
                for(String key : params.keySet()) {
                    paramStrings.add(String.format(
                            Locale.US,
                            "%s=%s",
                            key, params.get(key)));
                }

                Uri uri = Uri.parse(String.format(
                        Locale.US,
                        "%s?%s",
                        mConfiguration.getProfilePageEndpointUri(),
                        TextUtils.join("&", paramStrings)));

                CustomTabsIntent.Builder builder = this.mAuthService.createCustomTabsIntentBuilder(uri);
                builder.setShowTitle(true);
                CustomTabsIntent customTabsIntent = builder.build();

                // The browser chosen by the service decides the launch: a custom tab intent when
                // it supports one, otherwise a plain VIEW intent, both pinned to that browser's
                // package.
                BrowserDescriptor descriptor = mAuthService.getBrowserDescriptor();
                Intent intent;

                if(descriptor.useCustomTab)
                    intent = customTabsIntent.intent;
                else
                    intent = new Intent(Intent.ACTION_VIEW);

                intent.setPackage(descriptor.packageName);
                intent.setData(uri);
                activity.startActivityForResult(intent, requestCode);
            });
        });
    }

    //endregion
    //region userinfo

    @AnyThread
    public void fetchUserInfo(@NonNull PinkfongIDCallback callback) {
        // A failed refresh goes straight to the callback; otherwise a GET with the bearer token
        // runs on mExecutor.
        performActionWithFreshTokens((result) -> {
            if (!result.success) {
                MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(result));
                return;
            }

            mExecutor.submit(() -> {
               String json = null;
               AuthorizationException ex = null;
               InputStream is = null;

               try {
                   HttpURLConnection urlConnection = (HttpURLConnection)(new URL(mConfiguration.getUserInfoEndpointUri().toString())).openConnection();
                   urlConnection.setRequestProperty("Authorization", "Bearer " + result.accessToken);

                   // Non-2xx bodies come from the error stream and still count as success, since
                   // only a caught exception marks failure; the access token is returned with the
                   // body.
                   if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300) {
                       is = urlConnection.getErrorStream();
                   } else {
                       is = urlConnection.getInputStream();
                   }

                   json = Utils.readInputStream(is);
                   Log.i(TAG, json + "");
               }  catch (MalformedURLException urlEx) {
                   ex = AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST;
               } catch (IOException ioEx) {
                   Log.e(TAG, "Network error when request logout endpoint", ioEx);
                   ex = AuthorizationException.GeneralErrors.NETWORK_ERROR;
               } catch (Exception e) {
                   Log.e(TAG, "", e);
                   ex = AuthorizationException.AuthorizationRequestErrors.OTHER;
               } finally {
                   Utils.closeQuietly(is);
               }

               if(callback != null) {
                   final AuthorizationException userInfoException = ex;
                   final String responseText = json;

                    MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(
                            PinkfongIDCallbackResult.result(
                                    userInfoException == null,
                                    result.accessToken,
                                    responseText,
                                    userInfoException)));
               }

            });
        });
    }

    //endregion

    @AnyThread
    public void performActionWithFreshTokens(@NonNull PinkfongIDCallback callback) {
        // Refreshes only when AuthState says the access token needs it.
        performActionWithFreshTokens(false, null, callback);
    }

    // Delivers a usable access token to the callback, refreshing first when forced or when
    // AuthState reports the token needs it. Concurrent callers share one refresh: the first
    // creates mPendingActions and sends the request, later ones only add their callback and
    // return. The response handler swaps the list out under the lock and posts each callback with
    // the same outcome.
    @AnyThread
    public void performActionWithFreshTokens(
            boolean forceRefresh,
            @Nullable Map<String, String> additionalParameters,
            @NonNull PinkfongIDCallback callback) {
        // Captured before the check; only the no-refresh path at the end reads its access token.
        AuthState state = getAuthState();

        // check credentail is valid
        if(forceRefresh || getAuthState().getNeedsTokenRefresh()) {
            createAuthServiceAndRequest(false);

            // Only a null refresh token fails fast here, with a CLIENT_ERROR posted to the
            // callback.
            if(getRefreshToken() == null) {
                AuthorizationException ex = AuthorizationException.fromTemplate(
                        AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR,
                        new IllegalStateException("No refresh token available and token have expired"));

                MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(PinkfongIDCallbackResult.error(ex)));
                return;
            }

            Preconditions.checkNotNull(mPendingActionsSyncObject,
                    "pending actions sync object cannot be null");

            synchronized (mPendingActionsSyncObject) {
                if(mPendingActions != null) {
                    mPendingActions.add(callback);
                    return;
                }

                mPendingActions = new ArrayList<>();
                mPendingActions.add(callback);
            }

            // App info goes into every refresh; caller parameters are added after it and override
            // any key with the same name.
            Map<String, String> params = new HashMap<>();
            fillAppInfoToParameters(params);

            if(additionalParameters != null)
                params.putAll(additionalParameters);

            TokenRequest request = new TokenRequest.Builder(
                        this.mConfiguration.getAuthConfig(),
                        this.mConfiguration.getClientId())
                        .setGrantType("refresh_token")
                        .setRefreshToken(getRefreshToken())
                        .setAdditionalParameters(params)
                        .build();

            // The handler first stores the result in AuthState and the shared values, so the
            // callbacks read the updated access token from getAuthState.
            getAuthService().performTokenRequest(
                    request,
                    NoClientAuthentication.INSTANCE,
                    (response, ex) -> {
                        updateAfterTokenResponse(response, ex);

                        List<PinkfongIDCallback> callbacks;
                        synchronized (mPendingActionsSyncObject) {
                            callbacks = mPendingActions;
                            mPendingActions = null;
                        }

                        // Each callback gets success exactly when ex is null, the newest access
                        // token and the token response as JSON, or null when there was none.
                        AuthState finalState = getAuthState();
                        for(PinkfongIDCallback cb : callbacks) {
                            if(cb != null) {
                                MAIN_THREAD_EXECUTOR.execute(() -> cb.execute(PinkfongIDCallbackResult.result(
                                        ex == null,
                                        finalState.getAccessToken(),
                                        response != null ? response.jsonSerializeString() : null,
                                        ex)));
                            }
                        }
                    }
            );

            return;
        }

        // token 이 유효할때
        MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(
                PinkfongIDCallbackResult.success(state.getAccessToken())));
    }

    // Reports the available flag and country code from the geo-IP endpoint. The first success is
    // cached in mCheckGeoIPResult and persisted to mPrefs, and later calls reuse the cache without
    // network. A failed request returns the last persisted values together with the exception.
    @AnyThread
    public void checkGeoIP(@Nullable PinkfongIDCheckGeoIPCallback callback) {
        mExecutor.submit(() -> {
           // Runs on mExecutor's single thread, so a call queued behind a first request sees the
           // result that request cached.
           if(mCheckGeoIPResult != null) {
               if(callback != null) {
                   MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(mCheckGeoIPResult));
               }
               return;
           }

           InputStream is = null;
           String json = null;
            Exception exResult = null;

           try {
               HttpURLConnection urlConnection = (HttpURLConnection)(new URL(
                       mConfiguration.getCheckGeoIPEndpointUri().toString())).openConnection();

               urlConnection.setRequestMethod("GET");
               // Only connecting is limited, to 5000 ms; reading keeps the default timeout.
               urlConnection.setConnectTimeout(5000);

               if (urlConnection.getResponseCode() < 200 || urlConnection.getResponseCode() >= 300)
                   is = urlConnection.getErrorStream();
               else
                   is = urlConnection.getInputStream();

               json = Utils.readInputStream(is);
               Log.i(TAG, json + "");
           }
           catch(IOException e) {
               Log.e(TAG, "Network error when request check geoip endpoint", e);
               exResult = e;
           } catch (Exception e) {
               Log.e(TAG, "", e);
               exResult = e;
           }
           finally {
               Utils.closeQuietly(is);
           }

           // Only a non-empty body with no exception is parsed, and a missing available flag
           // counts as false. For example, {"available":true,"country":"US"} caches and returns
           // true, "US" and no exception.
           if(!TextUtils.isEmpty(json) && exResult == null) {
               try {
                   JSONObject jo = new JSONObject(json);

                   boolean available = jo.optBoolean("available", false);
                   String countryCode = jo.optString("country");

                   SharedPreferences.Editor editor = mPrefs.edit();
                   editor.putBoolean(KEYNAME_CHECKGEOIP_AVAILABLE, available);
                   editor.putString(KEYNAME_CHECKGEOIP_COUNTRYCODE, countryCode);
                   editor.apply();

                   mCheckGeoIPResult = PinkfongIDCheckGeoIPCallbackResult.result(
                           available,
                           countryCode,
                           null);


                   if(callback != null) {
                       MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(mCheckGeoIPResult));
                   }
                   return;
               }
               catch (Exception e) {
                   exResult = e;
               }
           }

            // Fallback: the last stored answer, or false and null if none was ever stored, paired
            // with any exception, which is null when the body was empty without an error.
            PinkfongIDCheckGeoIPCallbackResult result =
                    PinkfongIDCheckGeoIPCallbackResult.result(
                            mPrefs.getBoolean(KEYNAME_CHECKGEOIP_AVAILABLE, false),
                            mPrefs.getString(KEYNAME_CHECKGEOIP_COUNTRYCODE, null),
                            exResult);

            if(callback != null) {
                MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(result));
            }
        });
    }

}
