/*
 * Static entry points that forward account, profile, geo-IP, purchase and membership requests to
 * the PinkfongID singleton, MembershipManager or PIDWrapperActivity. Each outcome goes back
 * through CallbackPayload or ErrorManager under the caller's identifier string. Login, signup,
 * profile, membership page and more-apps flows open PIDWrapperActivity, which sends the result
 * itself. The other methods pass anonymous callbacks whose bodies build the payload. setupSDK
 * builds the Config and calls MembershipManager.init. The class keeps no shared state of its own
 * beyond the log tag.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.util.Log;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.PinkfongIDCallback;
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;
import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallback;
import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallbackResult;
import kr.co.sysavan.pinkfongid.membership.Config;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.param.DeleteOwnedItemsParams;
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams;
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams;
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams;
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams;
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse;
import kr.co.sysavan.pinkfongid.membership_google.Security;

public class PIDWrapper {
    private static final int MEMBERSHIP = 777;
    private static String LOGTAG = "Membership_android_PIDWrapper";

    public static void init() {
        Log.d(LOGTAG,"init is called ");
    }

    /**
     * Nothing is returned here: PIDWrapperActivity opens the login screen and later sends the
     * result from onActivityResult under this same identifier.
     */
    public static void login(final Activity activity, String identifier) {
        Log.d(LOGTAG,"login is called ");
        PIDWrapperActivity.startActivityForLogin(activity, identifier);
    }

    public static void signup(final Activity activity, String identifier) {
        Log.d(LOGTAG,"signup is called ");
        PIDWrapperActivity.startActivityForSignup(activity, identifier);
    }

    public static void logout(final Activity activity, final String identifier) {
        // Unlike login, no screen is opened. The SDK callback result is sent straight back with
        // the identifier.
        PinkfongID.getInstance(activity).logout(new PinkfongIDCallback() {
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                Log.d(LOGTAG,"logout is called ");
                new CallbackPayload(identifier, result).SendMessage();
            }
        });
    }

    public static void profile(Activity activity, String identifier) {
        Log.d(LOGTAG,"profile is called ");
        PIDWrapperActivity.startActivityForProfile(activity, identifier);
    }

    public static void fetchUserInfo(Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).fetchUserInfo(new PinkfongIDCallback() {
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                Log.d(LOGTAG,"fetchUserInfo is called ");
                new CallbackPayload(identifier, result).SendMessage();
            }
        });
    }

    public static void performActionWithFreshTokens(Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).performActionWithFreshTokens(new PinkfongIDCallback() {
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                Log.d(LOGTAG,"performActionWithFreshTokens is called ");
                new CallbackPayload(identifier, result).SendMessage();
            }
        });
    }

    public static void checkGeoIP(Activity activity, final String identifier) {
        // The geo-IP check has its own result type, and it is delivered through SendMessageGeoIP
        // instead of SendMessage.
        PinkfongID.getInstance(activity).checkGeoIP(new PinkfongIDCheckGeoIPCallback() {
            @Override
            public void execute(PinkfongIDCheckGeoIPCallbackResult result) {
                Log.d(LOGTAG,"checkGeoIP is called ");
                new CallbackPayload(identifier, result).SendMessageGeoIP();
            }
        });
    }

    public static void setupSDK(Activity activity, String publicEncodingKey,int retry, long timeout, boolean test, String testURL){
        Log.d(LOGTAG,"setupSDK testURL"       + testURL);
        Log.d(LOGTAG,"setupSDK publicEncodingKey"       + publicEncodingKey);
        // Config
        Config config =  Config.newBuilder()
                .setRetry(retry)
                .setTimeout(timeout)
                .setTest(test)
                .setTestUrl(testURL)
                .setServer(Config.Server.Interactive)
                .build();

        // Base64 encoding key
        Security.BASE_64_ENCODED_PUBLIC_KEY = publicEncodingKey;

        // Init
        MembershipManager.init(activity.getApplicationContext(), config);
    }

    public static void getOwnedItemsFromLocal(Activity activity,String identifier){
        Log.d(LOGTAG,"getOwnedItemsFromLocal");
        // The start and end timing calls bracket the local read and the sending of its outcome.
        Long s = Common.startTime();
        // The list is read synchronously, so one of the two messages below is sent before this
        // method returns.
        List<OwnedItem> owneditems = MembershipManager.getOwnedItemsFromLocal();

        // An empty list is reported as an error case with a fixed message, not as an empty
        // payload. With 0 items the call goes to ErrorManager; with 1 or more items the whole list
        // goes to CallbackPayload.
        if(owneditems.size() > 0 ){ // 아이템이 있음.
            Log.d(LOGTAG,"getOwnedItemsFromLocal it has owneditems in local ,At least 1 more item than ");
            new CallbackPayload(identifier, owneditems).SendOwnedItemMessage();
        }else{
            // Empty response
            Log.d(LOGTAG,"getOwnedItemsFromLocal There is no ownedItem in local ");
            ErrorManager.sendErrorCase(identifier, "getOwnedItemsFromLocal There is no ownedItem in local");
        }
        Common.endTime(s);
    }


    public static void getOwnedItemsFromRemote(Activity activity,final String identifier){
        Log.d(LOGTAG,"getOwnedItemsFromRemote");
        final Long s = Common.startTime();
        // The callback sorts the result three ways. A Success with items sends the list. A Success
        // with an empty list sends a fixed error message. A Result.Error is passed to ErrorManager
        // as it is, and any other Result subtype sends nothing.
        OwnedItemParams params = new OwnedItemParams.Builder()
                .setCallback(new Function1<Result<? extends List<OwnedItem>>, Unit>() {
                    @Override
                    public Unit invoke(Result<? extends List<OwnedItem>> result) {
                        if (result instanceof Result.Success) {
                            Result.Success<? extends List<OwnedItem>> data = (Result.Success<? extends List<OwnedItem>>) result;
                            if(data.getData().size() > 0 )
                            {
                                new CallbackPayload(identifier, data.getData()).SendOwnedItemMessage();
                            }else{
                                // Empty response
                                ErrorManager.sendErrorCase(identifier,"Server response is ok but no data in server ");
                            }
                        } else if (result instanceof Result.Error) {
                            ErrorManager.sendErrorCase(identifier,(Result.Error) result);
                        }
                        // The callback implements a Kotlin Unit-returning function from Java and
                        // returns null as its value.
                        return null;
                    }
                })
                .build();
        MembershipManager.getOwnedItemsFromRemote(params);
        Common.endTime(s);
    }

    /**
     * The activity argument is not used; the identifier is handed to ErrorManager.callbackTest.
     */
    public static void checkTestCallback(Activity activity,final String identifier){
        ErrorManager.callbackTest(identifier);
    }

    public static void purchaseInSubs(Activity activity, String sku, final String identifier)
    {
        Log.d(LOGTAG,"purchaseInSubs" + sku);
        Log.d(LOGTAG,"purchaseInSubs" + identifier);
        // The subscription builder takes the activity. On Success it checks for an empty list like
        // the remote fetch. Every non-Success result is cast to Result.Error and reported.
        PurchaseParams.Google.Subs params = new PurchaseParams.Google.Subs.Builder(activity)
                .setCallback(new Function1<Result<? extends List<OwnedItem>>, Unit>() {
                    @Override
                    public Unit invoke(Result<? extends List<OwnedItem>> result) {

                        if (result instanceof  Result.Success) {
                            Log.d(LOGTAG,"Result.Success");
                            Result.Success<? extends List<OwnedItem>> data = (Result.Success<? extends List<OwnedItem>>)result;
                            if(data.getData().size() > 0 )
                            {
                                new CallbackPayload(identifier,data.getData() ).SendOwnedItemMessage();
                            }else{
                                // Empty response
                                ErrorManager.sendErrorCase(identifier,"Server response is ok but no data in server ");
                            }
                        }
                        else {
                            Log.d(LOGTAG,"Result.Nope");
                            ErrorManager.sendErrorCase(identifier,(Result.Error) result);
                        }
                        return null;
                    }
                }).setSku(sku).build();


        MembershipManager.purchaseSubs(params);
    }
    public static void purchaseInApp(Activity activity, String sku, final String identifier)
    {
        Log.d(LOGTAG,"purchaseInSubs" + sku);
        Log.d(LOGTAG,"purchaseInSubs" + identifier);

        // The non-consumable purchase is handled like the subscription one, except that a
        // non-Success result is reported only when it is a Result.Error. Any other type sends
        // nothing.
        PurchaseParams.Google.NonConsume params = new PurchaseParams.Google.NonConsume.Builder(activity).setCallback(new Function1<Result<? extends List<OwnedItem>>, Unit>() {
            @Override
            public Unit invoke(Result<? extends List<OwnedItem>> result) {

                if (result instanceof  Result.Success) {
                    Log.d(LOGTAG,"Result.Success");
                    Result.Success<? extends List<OwnedItem>> data = (Result.Success<? extends List<OwnedItem>>)result;
                    if(data.getData().size() > 0 )
                    {
                        new CallbackPayload(identifier,data.getData() ).SendOwnedItemMessage();
                    }else{
                        // Empty response
                        ErrorManager.sendErrorCase(identifier,"Server response is ok but no data in server ");
                    }
                }
                else {
                    Log.d(LOGTAG,"Result.Nope");
                    if (result instanceof Result.Error){
                        ErrorManager.sendErrorCase(identifier,(Result.Error)result);
                    }
                }
                return null;
            }
        }).setSku(sku ).build();


        MembershipManager.purchaseInApp(params);
    }

    public static void startMembershipPage(Activity activity){
        Log.d(LOGTAG,"startMembershipPage");
        // The identifier is the fixed string "Hello". When this page returns, PIDWrapperActivity
        // sends a purchase-sync message that carries no identifier.
        PIDWrapperActivity.startActivityForMembership(activity, "Hello");
    }

    public static void syncSDK(Activity activity, String identifier){
        Log.d(LOGTAG,"syncSDK");
        // Sync results follow the same rules as a subscription purchase. A non-empty Success sends
        // the list, an empty Success sends a fixed error message, and anything else is cast to
        // Result.Error.
        SyncParams params = new SyncParams.Builder()
                .setCallback(new Function1<Result<? extends List<OwnedItem>>, Unit>() {
                    @Override
                    public Unit invoke(Result<? extends List<OwnedItem>> result) {
                        if (result instanceof Result.Success) {
                            Log.d(LOGTAG,"Result.Success");
                            Result.Success<? extends List<OwnedItem>> data = (Result.Success<? extends List<OwnedItem>>)result;
                            if(data.getData().size() > 0 ){
                                new CallbackPayload(identifier,data.getData() ).SendOwnedItemMessage();
                            }else{
                                // Empty response
                                ErrorManager.sendErrorCase(identifier,"Server response is ok but no data in server ");
                            }
                        } else {
                            Log.d(LOGTAG,"Result.Failure");
                            ErrorManager.sendErrorCase(identifier,(Result.Error) result);
                        }
                        return null;
                    }
                })
                .build();
        MembershipManager.sync(params);
    }

    public static void showKidsLock(Activity activity, final String identifier){
        Log.d(LOGTAG,"showKidsLock");
        // The first Function0 reports true and the second reports false. Both wrap the value in
        // BooleanResultCallback and send it through SendKidslockMessage.
        MembershipManager.showKidsLock(
                activity,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {

                        Log.d(LOGTAG,"Success");
                        BooleanResultCallback result  = BooleanResultCallback.result(true);
                        new CallbackPayload(identifier,result ).SendKidslockMessage();
                        return null;
                    }
                },
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        Log.d(LOGTAG,"False");
                        BooleanResultCallback result  = BooleanResultCallback.result(false);
                        new CallbackPayload(identifier,result ).SendKidslockMessage();
                        return null;
                    }
                }
        );
    }

    public static void restoreFromMarket(Activity activity,final String identifier){
        Log.d(LOGTAG,"restoreFromMarket" + identifier);

        // On Success the IAPReceipts object is sent whole through SendReceiptMessage. There is no
        // empty check, unlike the owned-item calls. A Result.Error goes to ErrorManager.
        RestoreParams.Google params = new RestoreParams.Google.Builder()
                .setCallback(new Function1<Result<? extends IAPReceipts>, Unit>() {
                    @Override
                    public Unit invoke(Result<? extends IAPReceipts> result) {
                        if (result instanceof Result.Success) {
                            Log.d(LOGTAG,"Result.Success");
                            IAPReceipts data = ((Result.Success<? extends IAPReceipts>) result).getData();
                            new CallbackPayload(identifier,data).SendReceiptMessage();
                        } else if (result instanceof Result.Error) {
                            Log.d(LOGTAG,"Result.Failure" + result.toString());
                            ErrorManager.sendErrorCase(identifier,(Result.Error) result);
                        }
                        return null;
                    }
                })
                .build();
        MembershipManager.restoreFromMarket(params);
    }

    public static void shouldRegistReceipt(final String identifier){
        Log.d(LOGTAG,"shouldRegistReceipt" + identifier);
        // The Boolean from the manager is wrapped in BooleanResultCallback and sent through the
        // same SendKidslockMessage path that showKidsLock uses.
        MembershipManager.shouldRegistReceipt(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean value) {
                BooleanResultCallback result  = BooleanResultCallback.result(value);
                new CallbackPayload(identifier,result ).SendKidslockMessage();
                return null;
            }
        });
    }


    /**
     * No identifier is taken here. The outcome is only logged and nothing is sent back, so the
     * caller gets no result message.
     */
    public static void deleteInAppAndOwnedItems(String sku, long OwnerId)
    {
        Log.d(LOGTAG,"SKU" + sku);
        Log.d(LOGTAG,"SKU" + OwnerId);
        DeleteOwnedItemsParams.Google params =  new DeleteOwnedItemsParams.Google.Builder(sku)
                .setCallback(new Function1<Result<? extends DeleteOwnedItemsResponse>, Unit>() {
                    @Override
                    public Unit invoke(Result<? extends DeleteOwnedItemsResponse> result) {
                        if (result instanceof Result.Success) {
                            Log.d(LOGTAG,"DeleteInAppAndOwnedItems Result.Success");
                        } else if (result instanceof Result.Error) {
                            Log.d(LOGTAG,"DeleteInAppAndOwnedItems Result.Failure" + result.toString());
                        }
                        return null;
                    }
                })
                .setOwnerId(OwnerId)
                .build();
        MembershipManager.deleteInAppAndOwnedItems(params);
    }
    public static void showLogoutConfirmPopupIfNeed(final Activity activity, final String identifier){
        // runOnUiThread makes the popup show on the UI thread even when this method is called from
        // another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 로그아웃 버튼 액션 처리
                MembershipManager.showLogoutConfirmPopupIfNeed(
                        activity,
                        new Function1<Integer, Unit>() {
                            @Override
                            public Unit invoke(Integer value) {
                            Log.d(LOGTAG,"Current Value : " + value);
                                // The Integer from the manager is wrapped as
                                // StatusResultCallback.status and sent through
                                // SendStatusResultMessage.
                                StatusResultCallback result  = StatusResultCallback.result(value);
                                new CallbackPayload(identifier,result ).SendStatusResultMessage();
                                return null;
                            }
                        }
                );
            }
        });
    }

    public static void moveMoreApps(Activity activity){
        Log.d(LOGTAG,"moveMoreApps");
        // The identifier is the fixed string "Hello". The activity finishes itself when
        // showMoreApps calls its completion callback.
        PIDWrapperActivity.startActivityForMoreApps(activity, "Hello");
    }


    /**
     * A fixed string is returned; it is not read from any SDK.
     */
    public static String getSDKVersion(){
        return "1.0.0";
    }
}
