/*
 * Gson serializer that writes only success, accessToken and responseText; CallbackPayload builds
 * it with serializeNulls, so a null token or text still appears as a key with a null value.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;

public class PIDCallbackSerializer implements JsonSerializer<PinkfongIDCallbackResult> {
    @Override
    public JsonElement serialize(PinkfongIDCallbackResult src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("success", src.success);
        json.addProperty("accessToken", src.accessToken);
        json.addProperty("responseText", src.responseText);
        return json;
    }
}
