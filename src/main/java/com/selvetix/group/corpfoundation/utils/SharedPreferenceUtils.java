package com.selvetix.group.corpfoundation.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;

import java.util.Set;

/**
 * Static access to SharedPreferences. The methods without a SharedPreferences argument use the
 * app's default file (DEFAULT_NAME); the others work on the file the caller opened with
 * getSharedPreferences. Writes use apply(), so they reach disk in the background.
 */
public class SharedPreferenceUtils {

    public static final String DEFAULT_NAME = "corp_shared_preferences";

    private static Context context() {
        Context context = CorpContextHolder.getContext();
        return context != null ? context : CorpConfig.appContext;
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return context().getSharedPreferences(name, mode);
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences defaults() {
        return getSharedPreferences(DEFAULT_NAME);
    }

    public static String getString(String key, String defValue) {
        return getString(defaults(), key, defValue);
    }

    public static void putString(String key, String value) {
        putString(defaults(), key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getBoolean(defaults(), key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(defaults(), key, value);
    }

    public static String getString(SharedPreferences pref, String key, String defValue) {
        return pref.getString(key, defValue);
    }

    public static void putString(SharedPreferences pref, String key, String value) {
        pref.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(SharedPreferences pref, String key, boolean defValue) {
        return pref.getBoolean(key, defValue);
    }

    public static void putBoolean(SharedPreferences pref, String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public static Set<String> getStringSet(SharedPreferences pref, String key, Set<String> defValues) {
        return pref.getStringSet(key, defValues);
    }

    public static void putStingSet(SharedPreferences pref, String key, Set<String> values) {
        pref.edit().putStringSet(key, values).apply();
    }
}
