package com.ctrip.ubt.mobile.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small map that keeps at most maxSize entries and drops the least recently used one when a
 * new key would exceed that.
 */
public class UBTCacheLRU<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 6920817462217763129L;

    private final int maxSize;

    public UBTCacheLRU(int initialCapacity, int maxSize) {
        super(initialCapacity, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
