package com.selvetix.group.corpfoundation.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties is hidden from apps, so it is
 * reached through reflection with the app's class loader).
 */
public class SystemPropertiesProxy {

    /**
     * Returns the value of the property key, "" when it is not set or cannot be read.
     */
    public static String get(Context context, String key) {
        try {
            ClassLoader loader = context.getClassLoader();
            Class<?> systemProperties = loader.loadClass("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            Object value = get.invoke(systemProperties, key);
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            return "";
        }
    }
}
