/*
 * Gson serializer that writes a BooleanResultCallback as a JSON object holding only its flag, for
 * example {"result":true}.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BooleanResultSerializer implements JsonSerializer<BooleanResultCallback> {
    @Override
    public JsonElement serialize(BooleanResultCallback src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("result", src.result);
        return json;
    }
}
