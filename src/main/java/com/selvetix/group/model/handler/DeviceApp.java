/*
 * Static factories that each return a new MessageHandler for one named action: logging, app and
 * device details, cache size and cache clearing, the clipboard, push-token reporting and binding,
 * and language switching. Every handler first calls the base execute and then reads its request
 * payload from interactionData. Most reply through finishHandler with a status code and a payload.
 * The push-token and device-info handlers share CorpConfig.PUSH_TOKEN: they refresh it from push
 * storage and keep the old value when storage is empty. The device-name helpers turn a missing
 * context, a null value or a thrown exception into an empty string, so callers only test for
 * emptiness.
 */
package com.selvetix.group.model.handler;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.utils.DeviceUtils;
import com.selvetix.group.corpfoundation.utils.SharedPreferenceUtils;
import com.selvetix.group.corpfoundation.utils.SystemPropertiesProxy;
import com.selvetix.group.leoma.MessageHandler;
import com.selvetix.group.leoma.ResponseStatusCode;
import com.selvetix.group.model.dto.DeviceAppInfo;
import com.selvetix.group.model.dto.PushToken;
import com.selvetix.group.model.event.SwitchLanguageEvent;
import com.selvetix.group.model.http.HttpApis;
import com.selvetix.group.util.AppUtils;
import com.selvetix.group.util.SharedPrefUtils;
import com.google.gson.JsonObject;

import ctrip.android.pushsdkv2.utils.StorageUtil;
import ctrip.foundation.FoundationContextHolder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApp {
    // System properties that may hold the vendor's marketing name of the device
    private static final String[] MARKETING_NAME_PROPS = {
            "ro.config.marketing_name",
            "ro.product.marketname",
            "ro.vendor.product.marketname",
            "ro.product.odm.marketname",
            "persist.sys.device_name",
            "ro.oppo.market.name",
            "ro.vendor.oplus.market.name",
            "ro.vivo.market.name",
            "ro.vendor.vivo.market.name"
    };

    /**
     * Logs the payload's string form only when it is non-empty. It always replies Success with no
     * payload, so a missing or empty payload is accepted silently.
     */
    public static MessageHandler console_log () {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String log = interactionData.getData() == null ? "" : interactionData.getData().toString();
                if (!TextUtils.isEmpty(log)) {
                    CorpLog.d("DeviceApp.console_log", log);
                }
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    public static MessageHandler app_info () {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                DeviceAppInfo bean = new DeviceAppInfo();
                bean.setOs_version(DeviceUtils.getReleaseVersion());
                // The identifier is sent as an empty string here, while device_info and push_token
                // report the package name.
                bean.setApp_identifier("");
                bean.setApp_version(DeviceUtils.getVersionName());
                bean.setPlatform("android");
                return finishHandler(ResponseStatusCode.Success, bean);
            }
        };
    }

    public static MessageHandler device_info() {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                Context context = deviceInfoContext();
                JsonObject obj = new JsonObject();
                obj.addProperty("width", Config.ScreenWidth);
                obj.addProperty("height", Config.ScreenHeight);
                obj.addProperty("deviceId", DeviceUtils.getUUID());
                // The stored token replaces CorpConfig.PUSH_TOKEN only when it is non-empty, so
                // the "token" field below may carry an earlier value or null.
                String pushToken = StorageUtil.getPushToken(CorpConfig.appContext);
                if(!TextUtils.isEmpty(pushToken)){
                    CorpConfig.PUSH_TOKEN = pushToken;
                }
                String settingsDeviceName = getSettingsDeviceName(context);
                String marketingName = getMarketingName(context);
                String bluetoothName = getBluetoothName(context);
                // deviceName uses the same order as getDeviceName. For example, an empty settings
                // name, a marketing name "X" and a Bluetooth name "Y" give "X". Each source is
                // also reported on its own, but only when it is non-empty.
                addNonEmpty(obj, "deviceName", firstNonEmpty(settingsDeviceName, marketingName, bluetoothName));
                addNonEmpty(obj, "settingsDeviceName", settingsDeviceName);
                addNonEmpty(obj, "marketingName", marketingName);
                addNonEmpty(obj, "bluetoothName", bluetoothName);

                String brand = Build.BRAND;
                String model = Build.MODEL;
                // Unlike the fields below, deviceModel is always added, even when brand or model
                // is empty.
                obj.addProperty("deviceModel", brand + " " + model);
                addNonEmpty(obj, "brand", brand);
                addNonEmpty(obj, "manufacturer", Build.MANUFACTURER);
                addNonEmpty(obj, "model", model);
                addNonEmpty(obj, "device", Build.DEVICE);
                addNonEmpty(obj, "product", Build.PRODUCT);
                addNonEmpty(obj, "display", Build.DISPLAY);
                // Prefers the platform version property and falls back to the EMUI version
                // property. The field is left out when both are empty.
                addNonEmpty(obj, "harmonyOsVersion", firstNonEmpty(
                        readProp(context, "hw_sc.build.platform.version"),
                        readProp(context, "ro.build.version.emui")));
                addNonEmpty(obj, "releaseVersion", DeviceUtils.getReleaseVersion());

                // Collects every marketing-name property that has a value, so a consumer can see
                // which property produced marketingName. The object is attached only when at least
                // one property was found.
                JsonObject nameDebugProps = new JsonObject();
                for (String prop : MARKETING_NAME_PROPS) {
                    addNonEmpty(nameDebugProps, prop, readProp(context, prop));
                }
                if (nameDebugProps.size() > 0) {
                    obj.add("nameProps", nameDebugProps);
                }

                obj.addProperty("identifier", CorpConfig.appContext.getPackageName());
                obj.addProperty("token", CorpConfig.PUSH_TOKEN);
                obj.addProperty("platform", "android");

                return finishHandler(ResponseStatusCode.Success, obj);
            }
        };
    }

    /**
     * Leaves the field out instead of writing an empty string when the target is null or the key
     * or value is empty.
     */
    private static void addNonEmpty(JsonObject obj, String key, String value) {
        if (obj == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        obj.addProperty(key, value);
    }

    /**
     * Tries the context sources in a fixed order. It can return null when none is set; the reading
     * helpers then return empty strings.
     */
    private static Context deviceInfoContext() {
        if (CorpConfig.appContext != null) {
            return CorpConfig.appContext;
        }
        if (CorpContextHolder.getContext() != null) {
            return CorpContextHolder.getContext();
        }
        return FoundationContextHolder.context;
    }

    /**
     * Reads the global "device_name" setting. A null result or any exception becomes "".
     */
    private static String getSettingsDeviceName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return emptyIfNull(Settings.Global.getString(context.getContentResolver(), "device_name"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the secure "bluetooth_name" setting, with the same empty-string fallback as the
     * settings name.
     */
    private static String getBluetoothName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            return emptyIfNull(Settings.Secure.getString(context.getContentResolver(), "bluetooth_name"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the first non-empty property in MARKETING_NAME_PROPS order, or "" when none has a
     * value.
     */
    private static String getMarketingName(Context context) {
        if (context == null) {
            return "";
        }
        for (String prop : MARKETING_NAME_PROPS) {
            String value = readProp(context, prop);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Public form of the deviceName rule: the settings name, then the marketing name, then the
     * Bluetooth name. It returns "" when all three are empty.
     */
    public static String getDeviceName(Context context) {
        return firstNonEmpty(
                getSettingsDeviceName(context),
                getMarketingName(context),
                getBluetoothName(context));
    }

    /**
     * Returns "" for a null array or when every value is null or empty.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * The value is trimmed, so a whitespace-only property counts as empty for every caller.
     */
    private static String readProp(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return "";
        }
        try {
            return emptyIfNull(SystemPropertiesProxy.get(context, key)).trim();
        } catch (Exception e) {
            return "";
        }
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

    public static MessageHandler location_analysis () {
        // A new handler instance is created on each call.
        return new AMapLocationHandler();
    }

    /**
     * Sums the three cache sizes and converts the sum as if it were in kilobytes. "b" multiplies
     * by 1024, "mb" divides by 1024 and "gb" divides by 1024 twice. Any other unit, including an
     * empty one, leaves the raw sum. For example, a sum of 3072 with "mb" gives 3.0.
     */
    public static MessageHandler app_cache_size () {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String unit = interactionData.getData() == null ? "" : interactionData.getData().toString();
                double size = (double) (AppUtils.getH5CacheSize() + AppUtils.getFileCacheSize() + AppUtils.getImageCaheSize());
                if (unit.toLowerCase(Locale.getDefault()).trim().equals("b")) {
                    size = size * 1024;
                }else if (unit.toLowerCase(Locale.getDefault()).trim().equals("mb")) {
                    size = size / 1024;
                } else if (unit.toLowerCase(Locale.getDefault()).trim().equals("gb")) {
                    size = size / 1024 / 1024;
                }
                // Rounds half-up to two decimal places. For example, 1536 with "gb" is about
                // 0.0015 and becomes 0.0.
                BigDecimal big = new BigDecimal(size);
                double value = big.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                return finishHandler(ResponseStatusCode.Success, value);
            }
        };
    }

    public static MessageHandler app_clear_cache () {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                // The H5 cache deletion is posted to the UI handler, so it runs later on that
                // thread. The handler can return Success before that deletion has run.
                CorpContextHolder.getUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.deleteH5CacheFile();
                    }
                });
                // A failed directory delete is printed and skipped, so the later clearing steps
                // still run.
                File newPath = new File(CorpConfig.WEBRESOURCE_FILE_PATH);
                try {
                    FileUtils.deleteDirectory(newPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                SharedPrefUtils.getCompleteCorpSitesPref().edit().clear().commit();

                File cacheFile = new File(CorpConfig.CACHE_FOLDER);
                try {
                    FileUtils.deleteDirectory(cacheFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // CORPSITES is parsed as a JSON object that maps each site key to an object with a
                // "version". Each site's preferences file name is the key with "/" turned into
                // "_", then "_" and the version. For example, key "a/b" with version "2" gives
                // "a_b_2". A parse error stops the loop over sites but not the clearing steps
                // after it.
                if(!TextUtils.isEmpty(CorpConfig.CORPSITES)) {
                    try {
						JSONObject json = new JSONObject(CorpConfig.CORPSITES);
						Iterator keys =json.keys();
						while (keys.hasNext()){
							String key = (String) keys.next();
							JSONObject jsonSite = json.getJSONObject(key);

							String siteKey = key.replace("/", "_")+"_"+jsonSite.optString("version");
							// After the replace, the name can only end in "/" through the version.
							// In that case every remaining "/" is removed, so version "3/" gives
							// "a_b_3".
							if (siteKey.endsWith("/")) {
								siteKey = siteKey.replace("/", "");
							}
							SharedPreferences sp = SharedPreferenceUtils.getSharedPreferences(siteKey);
							if(sp != null){
								sp.edit().clear().commit();
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
                SharedPrefUtils.saveGuideImages("");
                SharedPrefUtils.getCustomResourcePref().edit().clear().commit();

                // Clears both the persisted NativeStorage preferences and the in-memory sessions,
                // so neither copy keeps old values. The apply call writes the file asynchronously.
                CorpConfig.appContext.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit().clear().apply();
                NativeStorage.sessions.clear();

                CorpLog.d("app_clear_cache", "done");
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    /**
     * Refreshes CorpConfig.PUSH_TOKEN in the same way as device_info, then replies with the token,
     * package name, platform and device UUID.
     */
    public static MessageHandler push_token () {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String pushToken = StorageUtil.getPushToken(CorpConfig.appContext);
                if(!TextUtils.isEmpty(pushToken)){
                    CorpConfig.PUSH_TOKEN = pushToken;
                }
                PushToken bean = new PushToken();
                bean.setToken(CorpConfig.PUSH_TOKEN);
                // Logs only whether a token is present, not its value.
                Log.d("====pushTokenMessageHandler", TextUtils.isEmpty(CorpConfig.PUSH_TOKEN) ? "token empty" : "token present");
                bean.setIdentifier(CorpConfig.appContext.getPackageName());
                bean.setPlatform("android");
                bean.setUuid(DeviceUtils.getUUID());

                return finishHandler(ResponseStatusCode.Success, bean);
            }
        };
    }
    
    /**
     * The payload is cast to String, so a non-String payload throws a ClassCastException. A null
     * or empty string copies nothing. This handler returns null directly instead of going through
     * finishHandler.
     */
    public static MessageHandler copy_to_paste_board () {
        return new MessageHandler() {
            @Override
            public String execute() throws UnsupportedEncodingException {
                super.execute();
                String copy = (String) interactionData.getData();

                if (!TextUtils.isEmpty(copy)) {
                    ClipboardManager clipboard = (ClipboardManager) CorpConfig.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("infoToCopy", copy);
                    clipboard.setPrimaryClip(clip);
                }

                return null;
            }
        };
    }
    
    /**
     * A missing payload gets Illegal. An empty token still gets Success, but binding is skipped.
     */
    public static MessageHandler bind_device () {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                if(interactionData.getData() == null) {
                    return finishHandler(ResponseStatusCode.Illegal, null);
                }
                String token = interactionData.getData().toString();
                if(!TextUtils.isEmpty(token)){
                    HttpApis.bindPushToken(token);
                }
                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }

    /**
     * A missing or empty language gets Error and nothing changes. Otherwise the language is
     * updated before SwitchLanguageEvent is posted on the default EventBus. The push token stored
     * in NativeStorage under "token" is then bound again.
     */
    public static MessageHandler switch_language_context () {
        return new MessageHandler() {
            @Override
            public Object execute() throws UnsupportedEncodingException {
                super.execute();
                String language = interactionData.getData() == null ? null : interactionData.getData().toString();
                if (TextUtils.isEmpty(language)) {
                    return finishHandler(ResponseStatusCode.Error, null);
                }

                DeviceUtils.shouldUpdateAppLanguage(language, false);
                EventBus.getDefault().post(new SwitchLanguageEvent());
                HttpApis.bindPushToken(NativeStorage.getValueFromStorage("token"));

                return finishHandler(ResponseStatusCode.Success, null);
            }
        };
    }
    
}
