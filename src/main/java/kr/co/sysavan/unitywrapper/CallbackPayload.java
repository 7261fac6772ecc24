/*
 * Carries a reply to the Unity side as an identifier plus a JSON string value. Each typed
 * constructor converts its result to JSON with Gson, some through a registered custom serializer,
 * and stores that text as value. Each Send method then serializes the payload object itself and
 * passes it to UnityPlayer.UnitySendMessage, addressed to one fixed game object and a method name
 * chosen by the kind of result. The value is therefore JSON nested as an escaped string inside the
 * outer JSON.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;
import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallbackResult;
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts;
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;

public class CallbackPayload {
    private static final String LOGTAG = "CallbackPayload";
    private static final String UNITY_GAME_OBJECT = "PinkfongID";
    private static final String UNITY_FUNCTION_NAME = "OnPIDCallback";
    private static final String UNITY_FUNCTION_NAME_GEOIP = "OnPIDCheckGeoIPCallback";
    private static final String UNITY_FUNCTION_NAME_RECEIPT = "OnReceiptCallback";
    private static final String UNITY_FUNCTION_NAME_BooleanResult = "OnBooleanResultCallback";

    private static final String UNITY_FUNCTION_NAME_OwnedItem = "OnMembershipCallback";
    private static final String UNITY_FUNCTION_NAME_PurchaseSync = "OnPurchaseSyncCallback";

    private static final String UNITY_FUNCTION_NAME_StatusResult = "OnStatusResult";

    /**
     * Gson writes these fields under their Java names, so renaming identifier or value changes the
     * keys the receiver reads.
     */
    private String identifier;
    /**
     * Already JSON text, so it arrives escaped, e.g.
     * {"identifier":"id1","value":"{\"result\":true}"}.
     */
    private String value;

    public CallbackPayload(String identifier, String value) {
        this.identifier = identifier;
        this.value = value;
    }

    public CallbackPayload(String identifier, PinkfongIDCallbackResult result) {
        this(identifier, convertJson(result));
    }

    public CallbackPayload(String identifier, PinkfongIDCheckGeoIPCallbackResult result) {
        this(identifier, convertJson(result));
    }

    public CallbackPayload(String identifier, BooleanResultCallback result) {
        this(identifier, convertJson(result));
    }

    public CallbackPayload(String identifier, StatusResultCallback result) { this(identifier, convertJson(result)); }

    public CallbackPayload(String identifier, List<OwnedItem> result) {
        this(identifier, convertJson(result));
    }

    public CallbackPayload(String identifier, IAPReceipts receipt) {
        this(identifier, convertJson(receipt));
    }

    /**
     * Leaves both fields null; plain Gson skips null fields, so sending this payload produces {}.
     */
    public CallbackPayload() {

    }



    /**
     * 콜백 핸들러에 데이터를 전달하기 위한 페이로드 객체를
     * GSON을 이용해 JSON 포맷으로 변경해주는 함수
     *
     * @param response 콜백 핸들러의 결과 객체
     * @return JSON 포맷의 페이로드 객체
     */
    private static String convertJson(PinkfongIDCallbackResult response) {
        // The registered serializer limits output to success, accessToken and responseText, and
        // serializeNulls keeps a null token as "accessToken":null instead of dropping the key.
        Gson gson = new GsonBuilder()
        .registerTypeAdapter(PinkfongIDCallbackResult.class, new PIDCallbackSerializer())
                .serializeNulls()
        .create();
        return gson.toJson(response);
    }


    private static String convertJson(IAPReceipts receipts){
        Log.d(LOGTAG, "convertJson is called " + receipts);

        // Plain Gson serializes every non-transient field by reflection and omits nulls, unlike
        // the two builders that set serializeNulls.
        Gson gson = new Gson();
        return gson.toJson(receipts);
    }

    private static String convertJson(BooleanResultCallback booleanResultCallback){
        Log.d(LOGTAG, "convertJson is called " + booleanResultCallback);

        Gson gson = new Gson();
        return gson.toJson(booleanResultCallback);
    }

    private static String convertJson(StatusResultCallback statusResultCallback){
        Log.d(LOGTAG, "convertJson is called " + statusResultCallback);

        Gson gson = new Gson();
        return gson.toJson(statusResultCallback);
    }

    private static String convertJson(PinkfongIDCheckGeoIPCallbackResult response) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(PinkfongIDCheckGeoIPCallbackResult.class, new PIDGeoIPCallbackSerializer())
                .serializeNulls()
                .create();
        return gson.toJson(response);
    }

    /**
     * A list becomes a JSON array with one object per item, and an empty list gives [].
     */
    private static String convertJson(List<OwnedItem> result) {
        Gson gson = new Gson();
        return gson.toJson(result);
    }

    /**
     * 콜백 메시지를 Unity 쪽으로 전달하기 위한 함수
     */
    public void SendMessage() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        // UnitySendMessage takes the game object name, the method name and one string argument,
        // here the serialized payload.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME, json);
    }

    public void SendMessageGeoIP() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_GEOIP, json);
    }

    public void SendReceiptMessage(){
        Log.d(LOGTAG, "SendReceiptMessage : ");

        Gson gson = new Gson();
        String json = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_RECEIPT, json);
    }

    public void SendKidslockMessage(){
        Log.d(LOGTAG, "SendKidslockMessage : ");

        Gson gson = new Gson();
        String json = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_BooleanResult, json);
    }

    public void SendOwnedItemMessage(){
        Log.d(LOGTAG, "SendOwnedItemMessage : ");

        Gson gson = new Gson();
        String json = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_OwnedItem, json);
    }

    public void SendPurchaseSyncMessage() {
        Log.d(LOGTAG, "SendOwnedItemMessage : ");
        // Sends the fixed text Sync instead of the payload, so identifier and value do not reach
        // the receiver.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_PurchaseSync, "Sync");
    }

    public void SendStatusResultMessage(){
        Log.d(LOGTAG, "SendStatusResultMessage : ");

        Gson gson = new Gson();
        String json = gson.toJson(this);
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_StatusResult, json);
    }
}
