package com.selvetix.group.host;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Host part: MMKV's storage engine is an Android-only native library. This shadow plays that
 * library: each MMKV instance keeps its values in the host's SharedPreferences file "mmkv_<id>".
 */
@Implements(MMKV.class)
public class ShadowMMKV {

    private static final List<String> ids = new ArrayList<>();

    @Implementation
    public static String initialize(Context context) {
        String root = new File(context.getFilesDir(), "mmkv").getAbsolutePath();
        ReflectionHelpers.setStaticField(MMKV.class, "rootDir", root);
        return root;
    }

    private static synchronized long handle(String id) {
        int index = ids.indexOf(id);
        if (index < 0) {
            ids.add(id);
            index = ids.size() - 1;
        }
        return index + 1;
    }

    private static SharedPreferences store(long handle) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mmkv_" + ids.get((int) handle - 1), Context.MODE_PRIVATE);
    }

    @Implementation
    protected static long getDefaultMMKV(int mode, String cryptKey) {
        return handle("mmkv.default");
    }

    @Implementation
    protected static long getMMKVWithID(String id, int mode, String cryptKey, String rootPath, long expectedCapacity) {
        return handle(id);
    }

    @Implementation
    protected static boolean checkProcessMode(long handle) {
        return true;
    }

    @Implementation
    protected boolean encodeString(long handle, String key, String value) {
        return store(handle).edit().putString(key, value).commit();
    }

    @Implementation
    protected String decodeString(long handle, String key, String defaultValue) {
        return store(handle).getString(key, defaultValue);
    }

    @Implementation
    protected boolean encodeLong(long handle, String key, long value) {
        return store(handle).edit().putLong(key, value).commit();
    }

    @Implementation
    protected long decodeLong(long handle, String key, long defaultValue) {
        return store(handle).getLong(key, defaultValue);
    }

    @Implementation
    protected boolean encodeInt(long handle, String key, int value) {
        return store(handle).edit().putInt(key, value).commit();
    }

    @Implementation
    protected int decodeInt(long handle, String key, int defaultValue) {
        return store(handle).getInt(key, defaultValue);
    }

    @Implementation
    protected boolean encodeBool(long handle, String key, boolean value) {
        return store(handle).edit().putBoolean(key, value).commit();
    }

    @Implementation
    protected boolean decodeBool(long handle, String key, boolean defaultValue) {
        return store(handle).getBoolean(key, defaultValue);
    }

    @Implementation
    protected boolean encodeSet(long handle, String key, String[] value) {
        return store(handle).edit().putStringSet(key, value == null ? null : new HashSet<>(Arrays.asList(value))).commit();
    }

    @Implementation
    protected String[] decodeStringSet(long handle, String key) {
        Set<String> set = store(handle).getStringSet(key, null);
        return set == null ? null : set.toArray(new String[0]);
    }
}
