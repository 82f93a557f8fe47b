package com.selvetix.group.corpfoundation.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;

/**
 * Gson conversions used by the web-page bridge. A string that already holds a JSON object or array
 * is passed through toJson unchanged, so data that arrives as JSON text and data that arrives as a
 * parsed map both end up as the same JSON. org.json objects and arrays (as NativeStorage reads
 * them) are written as the JSON they hold; characters such as '=' and '&' are not escaped.
 */
public class JsonUtils {

    private static final JsonSerializer<Object> ORG_JSON =
            (src, typeOfSrc, context) -> JsonParser.parseString(src.toString());

    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeHierarchyAdapter(JSONObject.class, ORG_JSON)
            .registerTypeHierarchyAdapter(JSONArray.class, ORG_JSON)
            .create();

    /**
     * JSON text of the object. A String holding a JSON object or array is returned as it is; any
     * other String becomes a quoted JSON string. Null gives "".
     */
    public static String toJson(Object object) {
        if (object == null) {
            return "";
        }
        if (object instanceof String && isJson((String) object)) {
            return (String) object;
        }
        return GSON.toJson(object);
    }

    /**
     * Null for null or empty text and for text that is not valid JSON of that shape.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return GSON.fromJson(json, typeToken.getType());
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True only for text that is one complete, strictly valid JSON object or array (surrounding
     * white space allowed). Plain words, numbers and quoted strings are not JSON here.
     */
    public static boolean isJson(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            reader.setLenient(false);
            JsonElement element = GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return false;
            }
            return element != null && (element.isJsonObject() || element.isJsonArray());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
