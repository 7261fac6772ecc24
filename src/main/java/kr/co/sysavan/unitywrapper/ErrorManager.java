/*
 * Replies on the owned-item callback channel through CallbackPayload.SendOwnedItemMessage using
 * placeholder items. Both sendErrorCase overloads send a one-element list holding the same
 * placeholder, the Result.Error overload logging the error first. callbackTest sends two
 * placeholders that carry the two-entry langList.
 */
package kr.co.sysavan.unitywrapper;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem;
import kr.co.sysavan.pinkfongid.membership.data.Result;

public class ErrorManager {
    static private String LOGTAG = "ErrorManager";

    public static void sendErrorCase(String identifier, String error){
        List<OwnedItem> returnList = new ArrayList<>();
        // Several string fields hold the text "null", which reaches the receiver as that string,
        // while arguments passed as Java null are left out by the plain Gson in CallbackPayload.
        returnList.add(new OwnedItem("null","null",null,0,0L,0L,0L,0,false,false,"null","null","null",null,0L,false));
        CallbackPayload cb = new CallbackPayload(identifier, returnList);
        cb.SendOwnedItemMessage();
    }

    public static void sendErrorCase(String identifier, Result.Error error){
        Log.d(LOGTAG, "sendErrorCase tostring " + error.toString());
        Log.d(LOGTAG, "sendErrorCase geterror " + error.getError());
        // If getError() returns null, getCode() throws here before any message is sent.
        Log.d(LOGTAG, "sendErrorCase getcode " + error.getError().getCode());
        List<OwnedItem> returnList = new ArrayList<>();
        returnList.add(new OwnedItem("null","null",null,0,0L,0L,0L,0,false,false,"null","null","null",null,0L,false));
        CallbackPayload cb = new CallbackPayload(identifier, returnList);
        cb.SendOwnedItemMessage();
    }

    public static void callbackTest(String identifier){
        List<OwnedItem> returnList = new ArrayList<>();

        List<String> langList = new ArrayList<>();

        langList.add("test");
        langList.add("secondtest");

        OwnedItem firstItem = new OwnedItem("null","null",langList,0,0L,0L,0L,0,false,false,"null","null","null","null",0L,false);
        OwnedItem secondItem = new OwnedItem("null","null",langList,0,0L,0L,0L,0,false,false,"null","null","null","null",0L,false);

        returnList.add(firstItem);
        returnList.add(secondItem);
        CallbackPayload cb = new CallbackPayload(identifier, returnList);
        cb.SendOwnedItemMessage();
    }
}
