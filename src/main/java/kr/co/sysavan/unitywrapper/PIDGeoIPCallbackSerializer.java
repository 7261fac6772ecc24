/*
 * Gson serializer for the geo-IP check result, writing available, countryCode and ex.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallbackResult;

public class PIDGeoIPCallbackSerializer implements JsonSerializer<PinkfongIDCheckGeoIPCallbackResult> {
    @Override
    public JsonElement serialize(PinkfongIDCheckGeoIPCallbackResult src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("available", src.available);
        json.addProperty("countryCode", src.countryCode);
        // A null exception becomes an empty string; an exception whose getMessage() is null gives
        // ex as null, which serializeNulls keeps.
        json.addProperty("ex", src.ex == null ? "" : src.ex.getMessage());
        return json;
    }
}
