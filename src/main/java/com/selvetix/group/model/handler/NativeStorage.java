/*
 * Bridges web-page requests to native storage. Each static factory returns a fresh MessageHandler
 * whose execute reads interactionData, acts on it, and reports a ResponseStatusCode through
 * finishHandler. Three stores are kept: the WebView cookies, the process-wide in-memory sessions
 * map, and one JSON object string saved under the key "NativeStorage" in the "NativeStorage"
 * preferences file. The storage handlers load that string, parse it, change keys and write the
 * whole string back. getValueFromStorage and setValueToStorage let native code use storage by
 * dispatching through Leoma an interaction that names the storage_get or storage_set handler.
 */
package com.selvetix.group.model.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.leoma.Leoma;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.leoma.model.JsNativeBaseBean;
import com.selvetix.group.leoma.model.LeomaInteractionBean;
import com.selvetix.group.model.http.HttpApis;
import com.selvetix.group.util.CookieUtils;
import com.selvetix.group.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeStorage {

    /**
     * Session key read by getSwitchTag. Nothing in this class writes it by name; only session_set,
     * which stores any key a page sends, can fill it from here.
     */
    private static final String SWITCH_WEBVIEW_LOADING_TAG = "switch_webcontent_loading";

    /**
     * Held in memory only, so entries are lost when the process ends. Keys come from the top-level
     * keys of session_set payloads. Values are whatever JSONObject.get returned, so nested objects
     * stay JSONObject or JSONArray until session_get turns them into strings.
     */
    public static Map<String, Object> sessions = new HashMap<>();

    /**
     * Returns the stored value as text, or null when the dispatch gives no bean or the bean
     * carries no data. The dispatcher's result is cast to String, so it must answer with a JSON
     * string that parses into JsNativeBaseBean.
     */
    public static String getValueFromStorage(String key) {
        LeomaInteractionBean leomaInteractionBean = new LeomaInteractionBean();
        leomaInteractionBean.setHandler("NativeStorage.storage_get");
        leomaInteractionBean.setInterAction(1);
        leomaInteractionBean.setData(key);
        JsNativeBaseBean jsNativeBaseBean = JsonUtils.fromJson((String) Leoma.getInstance().LeomaInterActionDispatcher(leomaInteractionBean, null), JsNativeBaseBean.class);
        if (jsNativeBaseBean != null && jsNativeBaseBean.getData() != null) {
            return jsNativeBaseBean.getData().toString();
        }
        return null;
    }

    /**
     * Wraps the pair into a one-entry JSON object, the shape storage_set merges into the saved
     * blob; key "token" with value "abc" becomes {"token":"abc"}. The dispatch result is ignored,
     * and a JSONException is only logged.
     */
    public static void setValueToStorage(String key, String value) {
        try {
            LeomaInteractionBean leomaInteractionBean = new LeomaInteractionBean();
            leomaInteractionBean.setHandler("NativeStorage.storage_set");
            leomaInteractionBean.setInterAction(1);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            leomaInteractionBean.setData(jsonObject);
            Leoma.getInstance().LeomaInterActionDispatcher(leomaInteractionBean, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存数据到cookie
     */
    public static MessageHandler cookie_append() {
        // Each top-level key of the payload becomes a cookie for the whole site. The data is first
        // serialized with JsonUtils, so an empty result is rejected as Illegal, and text that does
        // not parse as a JSON object gives Error. optString turns non-string values into text, so
        // {"a":"x","b":2} writes cookies a=x and b=2.
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String data = JsonUtils.toJson(interactionData.getData());
                if (TextUtils.isEmpty(data)) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                } else {
                    try {
                        JSONObject json = new JSONObject(data);
                        Iterator<String> iterator = json.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            CookieUtils.setCookieToFullSite(key, json.optString(key));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return finishHandler(ResponseStatusCode.Error, null);
                    }
                }
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    /**
     * 修改cookie
     */
    public static MessageHandler cookie_modify() {
        // Only the "token" key is acted on; a payload without it still reports Success and changes
        // nothing. A present, non-empty token is also saved to native storage and passed to
        // HttpApis.bindPushToken.
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                if (interactionData.getData() == null) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                } else {
                    JSONObject json;
                    try {
                        Log.d("===========", "json");
                        // Parses the data's toString() form, so the data must already print as a
                        // JSON object, such as a JSONObject or JSON text; otherwise the
                        // JSONException branch returns Error.
                        json = new JSONObject(interactionData.getData().toString());
                        if (json.has("token")) {
                            String token = json.optString("token");
                            // An empty token or the literal text "null" is handled apart: the
                            // token cookie call gets an empty value, and nothing is stored or
                            // bound.
                            if (TextUtils.isEmpty(token) || token.equals("null")) {
                                CookieUtils.removeCookie("token", "");
                            } else {
                                CookieUtils.removeCookie("token", token);
                                NativeStorage.setValueToStorage("token", token);
                                HttpApis.bindPushToken(token);
                            }
                            return finishHandler(ResponseStatusCode.Success, null);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return finishHandler(ResponseStatusCode.Error, null);
                    }
                }
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    /**
     * Returns true only when the sessions map holds Boolean true under the switch tag. A missing
     * entry unboxes null and throws, and a value of another type fails the cast; both are caught
     * and give false.
     */
    public static boolean getSwitchTag(){
        boolean result = false;
        try {
            result = (boolean) sessions.get(SWITCH_WEBVIEW_LOADING_TAG);
        }catch (Exception e){
            return false;
        }

        return result;
    }

    /**
     * Saves only the corpId field of the payload into the "NativeValueSet" preferences. Other keys
     * are ignored, and a missing corpId is stored as the empty string that optString returns.
     * apply() writes to disk asynchronously, while the in-memory value is visible at once.
     */
    public static MessageHandler native_value_set() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String data = JsonUtils.toJson(interactionData.getData());
                if (TextUtils.isEmpty(data)) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                } else {
                    try {
                        SharedPreferences preferences = CorpConfig.appContext.getSharedPreferences("NativeValueSet", Context.MODE_PRIVATE);
                        JSONObject json = new JSONObject(data);
                        String corpId = json.optString("corpId");
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("corpId", corpId);
                        editor.apply();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        return finishHandler(ResponseStatusCode.Error, null);
                    }
                }
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    /**
     * Expects the data to be an ArrayList of key strings. A null or empty list clears every
     * session entry; otherwise each listed key is removed and unknown keys are skipped. No status
     * is sent through finishHandler, and execute returns null in both cases.
     */
    public static MessageHandler session_delete() {
        return new MessageHandler() {
            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                ArrayList<String> keys = (ArrayList<String>) interactionData.getData();
                if (keys == null || keys.size() == 0) {
                    sessions.clear();
                    return null;
                } else {
                    for (String key : keys) {
                        if (sessions.containsKey(key)) {
                            sessions.remove(key);
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * 获取session
     */
    public static MessageHandler session_get() {
        // Looks up one session key given as a String. An empty or unknown key still reports
        // Success with a null result. JSONObject and JSONArray values are returned as their JSON
        // text; any other value is handed back as stored.
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String key = (String) interactionData.getData();
                Object result = null;
                if (!TextUtils.isEmpty(key)) {
                    if (sessions.containsKey(key)) {
                        result = sessions.get(key);
                    }
                }
                return finishHandler(ResponseStatusCode.Success, (result instanceof JSONObject || result instanceof JSONArray) ? result.toString() : result);
            }
        };
    }

    /**
     * 设置session
     */
    public static MessageHandler session_set() {
        // Copies every top-level key of the payload into sessions, replacing existing values and
        // keeping keys the payload does not name. A String that JsonUtils accepts as JSON is
        // parsed directly and anything else is serialized first, so {"k":{"x":1}} stores a
        // JSONObject under k. Null data gives Illegal, and any exception gives Error.
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                try {
                    Object dataObject = interactionData.getData();
                    if (dataObject == null) {
                        return finishHandler(ResponseStatusCode.Illegal, null);
                    }
                    String data;
                    if (dataObject instanceof String && JsonUtils.isJson((String) dataObject)) {
                        data = (String) dataObject;
                    } else {
                        data = JsonUtils.toJson(interactionData.getData());
                    }
                    JSONObject json = new JSONObject(data);
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        sessions.put(key, json.get(key));
                    }
                    // The success status is sent through finishHandler, but execute itself returns
                    // null on this path.
                    finishHandler(ResponseStatusCode.Success, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return finishHandler(ResponseStatusCode.Error, null);
                }
                return null;
            }
        };
    }

    /**
     * 删除若干指定keyId存储键值
     */
    public static MessageHandler storage_delete() {
        // Deletes keys from the saved JSON blob. A null or empty key list clears the whole
        // "NativeStorage" preferences file. Otherwise the blob is parsed, each listed key that is
        // present is removed, and the rest is written back with commit(), which writes
        // synchronously. An empty blob leaves nothing to delete, and a blob that fails to parse is
        // left as it is. Like session_delete, it sends no status and returns null.
        return new MessageHandler() {
            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                synchronized (this) {
                    SharedPreferences preferences = CorpConfig.appContext.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                    ArrayList<String> keys = (ArrayList<String>) interactionData.getData();
                    if (keys == null || keys.size() == 0) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.clear();
                        editor.commit();
                    } else {
                        String result = preferences.getString("NativeStorage", "");
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject json = new JSONObject(result);
                                for (String key : keys) {
                                    if (json.has(key)) {
                                        json.remove(key);
                                    }
                                }

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("NativeStorage", json.toString());
                                editor.commit();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return null;
            }
        };
    }

    /**
     * 获取本地存储键值
     */
    public static MessageHandler storage_get() {
        // Reads one key, given as a String, from the saved JSON blob and reports it with a status.
        // A missing key gives Fail, and parse or cast errors give Error. When the blob is empty,
        // nothing is reported and execute returns null.
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                synchronized (this) {
                    // The "language" key does not use the blob. It returns the app_language
                    // preference, falling back to sys_language, and may report Success with null
                    // when neither is set.
                    if ("language".equals(interactionData.getData())) {
                        String ret = SharedPreferenceUtils.getString("app_language", null);
                        String sysLanguage = SharedPreferenceUtils.getString("sys_language", null);
                        if (ret == null) {
                            ret = sysLanguage;
                        }
                        return finishHandler(ResponseStatusCode.Success, ret);
                    } else {
                        SharedPreferences preferences = CorpConfig.appContext.getSharedPreferences("NativeStorage", Context.MODE_MULTI_PROCESS); //FIXME:慎用MODE_MULTI_PROCESS
                        String result = preferences.getString("NativeStorage", "");
                        String comparekey = (String) interactionData.getData();
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (!json.has(comparekey)) {
                                    return finishHandler(ResponseStatusCode.Fail, null);
                                }
                                // A "travel" value is returned only when it is a String that
                                // passes Utils.isNumeric and has at least four characters. "1234"
                                // succeeds, while "123" or "12a4" give Fail. A non-String value
                                // fails the cast and gives Error.
                                if (comparekey.equals("travel")) {
                                    String travel = (String) json.get(comparekey);
                                    if (!Utils.isNumeric(travel) || travel.length() < 4) {
                                        travel = (String) json.get(comparekey);
                                        if (Utils.isNumeric(travel) && travel.length() >= 4) {
                                            return finishHandler(ResponseStatusCode.Success, travel);
                                        }
                                        return finishHandler(ResponseStatusCode.Fail, null);
                                    }
                                }
                                CorpLog.e("native storage", "storage get " + comparekey);
                                // Any other key returns the raw value from the blob, which may be
                                // a nested JSONObject or JSONArray rather than text.
                                return finishHandler(ResponseStatusCode.Success, json.get(comparekey));
                            } catch (Exception e) {
                                e.printStackTrace();
                                return finishHandler(ResponseStatusCode.Error, null);
                            }
                        }
                    }
                    return null;
                }
            }
        };
    }

    /**
     * Merges the payload's top-level keys into the saved JSON blob, overwriting existing keys:
     * blob {"a":1,"b":2} plus payload {"b":3,"c":4} becomes {"a":1,"b":3,"c":4}. The merge is
     * shallow, so a nested object replaces the old one whole. When no blob exists yet, the payload
     * text is stored as given. Writes use apply(), which saves asynchronously. No status is sent,
     * and execute returns null.
     */
    public static MessageHandler storage_set() {
        return new MessageHandler() {
            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                synchronized (this) {
                    String data;
                    if (interactionData.getData() instanceof JSONObject) {
                        data = interactionData.getData().toString();
                    } else {
                        data = JsonUtils.toJson(interactionData.getData());
                    }
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            // Parsing first means a payload that is not a JSON object ends in the
                            // logged JSONException, so nothing is written.
                            JSONObject json = new JSONObject(data);
                            SharedPreferences preferences = CorpConfig.appContext.getSharedPreferences("NativeStorage", Context.MODE_MULTI_PROCESS);
                            String result = preferences.getString("NativeStorage", "");
                            if (TextUtils.isEmpty(result)) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("NativeStorage", data);
                                editor.apply();
                            } else {
                                JSONObject cache = new JSONObject(result);
                                Iterator<String> iterator = json.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    cache.put(key, json.get(key));
                                }

                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("NativeStorage", cache.toString());
                                editor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            }
        };
    }

}
