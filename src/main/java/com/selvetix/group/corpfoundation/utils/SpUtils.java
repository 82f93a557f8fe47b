package com.selvetix.group.corpfoundation.utils;

import com.tencent.mmkv.MMKV;

import java.util.Set;

/**
 * App-wide key-value store on MMKV's default instance. MMKV.initialize must have run first
 * (MainApplication.onCreate does it). Missing keys read as 0 / null.
 */
public class SpUtils {

    private static volatile SpUtils instance;

    private final MMKV mmkv;

    private SpUtils() {
        mmkv = MMKV.defaultMMKV();
    }

    public static SpUtils getInstance() {
        if (instance == null) {
            synchronized (SpUtils.class) {
                if (instance == null) {
                    instance = new SpUtils();
                }
            }
        }
        return instance;
    }

    public boolean encode(String key, String value) {
        return mmkv.encode(key, value);
    }

    public boolean encode(String key, long value) {
        return mmkv.encode(key, value);
    }

    public boolean encodeSet(String key, Set<String> value) {
        return mmkv.encode(key, value);
    }

    public long decodeLong(String key) {
        return mmkv.decodeLong(key);
    }

    public String decodeString(String key) {
        return mmkv.decodeString(key);
    }

    public Set<String> decodeStringSet(String key) {
        return mmkv.decodeStringSet(key);
    }
}
