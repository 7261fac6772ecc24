/*
 * Short-lived activity that runs one account or membership screen flow and forwards its result.
 * The static starters put the caller's identifier and a request code into the launching intent.
 * onCreate reads them from the intent, or after recreation from the saved state, and
 * onSaveInstanceState writes them back. onResume launches the SDK screen that matches the request
 * code. onActivityResult turns the returned result into a CallbackPayload message and then
 * finishes, so each launch serves one request.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;

public class PIDWrapperActivity extends AppCompatActivity
{
    /**
     * The five codes are distinct. They pick the flow in startPIDActivity and are also passed to
     * the SDK, which lets onActivityResult tell which flow has returned.
     */
    private static final int REQUEST_LOGIN = 100;
    private static final int REQUEST_SIGN_UP = 101;
    private static final int REQUEST_PROFILE = 102;
    private static final int REQUEST_MEMBERSHIP = 103;
    private static final int REQUEST_MOREAPPS = 104;

    private static final String LOGTAG = "PIDWrapperActivity";

    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_REQUEST_CODE = "request_code";

    private String identifier;
    /**
     * -1 matches no case, so if no state is ever extracted, startPIDActivity takes the default
     * branch and finishes.
     */
    private int requestCode = -1;

    public static void startActivityForLogin(Activity activity, String identifier)
    {
        startActivityWithIdentifier(activity, identifier, REQUEST_LOGIN);
    }

    public static void startActivityForSignup(Activity activity, String identifier)
    {
        startActivityWithIdentifier(activity, identifier, REQUEST_SIGN_UP);
    }

    public static void startActivityForProfile(Activity activity, String identifier)
    {
        startActivityWithIdentifier(activity, identifier, REQUEST_PROFILE);
    }
    public static void startActivityForMembership(Activity activity, String identifier){
        startActivityWithIdentifier(activity, identifier, REQUEST_MEMBERSHIP);
    }

    public static void startActivityForMoreApps(Activity activity, String identifier){
        Log.d(LOGTAG,"startActivityForMoreApps");
        startActivityWithIdentifier(activity, identifier, REQUEST_MOREAPPS);
    }

    private static void startActivityWithIdentifier(Activity activity, String identifier, int requestCode)
    {
        Log.d(LOGTAG,"startActivityWithIdentifier");
        // The intent is built on the application context but started from the caller's activity.
        // NO_ANIMATION suppresses the transition animation for this activity.
        Intent intent = new Intent(activity.getApplicationContext(), PIDWrapperActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(KEY_IDENTIFIER, identifier);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A null savedInstanceState means first creation, so the state comes from the intent
        // extras. Otherwise it comes from what onSaveInstanceState stored.
        if (savedInstanceState == null)
        {
            extractState(getIntent().getExtras());
        }
        else
        {
            extractState(savedInstanceState);
        }
    }

    private void extractState(Bundle bundle)
    {
        // With no bundle the activity finishes at once, and requestCode stays -1.
        if (bundle == null)
        {
            finish();
            return;
        }

        identifier = bundle.getString(KEY_IDENTIFIER);
        // If the key is missing, getInt returns 0. That matches none of the codes 100–104, so
        // startPIDActivity finishes.
        requestCode = bundle.getInt(KEY_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_IDENTIFIER, identifier);
        outState.putInt(KEY_REQUEST_CODE, requestCode);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The matching flow is started on every resume, not only after first creation.
        startPIDActivity();
    }

    private void startPIDActivity()
    {

        switch (requestCode)
        {
            case REQUEST_LOGIN:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PinkfongID.getInstance(PIDWrapperActivity.this).login(PIDWrapperActivity.this, REQUEST_LOGIN);
                    }
                });
                break;

            case REQUEST_SIGN_UP:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PinkfongID.getInstance(PIDWrapperActivity.this).signup(PIDWrapperActivity.this, REQUEST_SIGN_UP);
                    }
                });
                break;

            case REQUEST_PROFILE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PinkfongID.getInstance(PIDWrapperActivity.this).showProfilePage(PIDWrapperActivity.this, REQUEST_PROFILE);
                    }
                });
                break;

            case REQUEST_MEMBERSHIP:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MembershipManager.startMembershipPage(PIDWrapperActivity.this, REQUEST_MEMBERSHIP);
                    }
                });
                break;

            case REQUEST_MOREAPPS:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOGTAG,"REQUEST_MOREAPPS inside");
                        // For more apps, the activity finishes inside the SDK's completion
                        // callback. In onActivityResult this code falls to the default branch.
                        MembershipManager.showMoreApps(PIDWrapperActivity.this, REQUEST_MOREAPPS, new Function0<Unit>() {
                            @Override
                            public Unit invoke() {

                                finish();
                                Log.d(LOGTAG,"REQUEST_MOREAPPS" );
                                return null;
                            }
                        });
                    }
                });

                break;

            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_LOGIN:
            case REQUEST_SIGN_UP:
            case REQUEST_PROFILE:
                // The result is converted with fromOnActivityResult and sent under the stored
                // identifier. Because the identifier is saved and restored, this still works after
                // the activity is recreated.
                PinkfongIDCallbackResult result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data);
                new CallbackPayload(identifier, result).SendMessage();
                break;
            case REQUEST_MEMBERSHIP:
                Log.d(LOGTAG,"OnActivityResult is called ");
                // Purchase Sync;
                new CallbackPayload().SendPurchaseSyncMessage();
                break;
            default:
                break;
        }

        // finish runs for every request code, unknown ones included, so any returned result closes
        // this activity.
        finish();
    }
}
