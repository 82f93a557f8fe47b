package com.selvetix.group.corpfoundation.per;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Recognises the phone maker's ROM.
 */
public class RomUtil {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

    /**
     * MIUI sets ro.miui.ui.version.name; Xiaomi phones whose property cannot be read count by
     * manufacturer.
     */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getProp(KEY_MIUI_VERSION_NAME))
                || "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static String getProp(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            return "";
        }
    }
}
