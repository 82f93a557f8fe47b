package com.ctrip.ubt.mobile.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.protobuf.MapFieldEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between the values callers pass in and the string maps the records carry.
 */
public class TypeConvertUtil {
    private TypeConvertUtil() {
    }

    /**
     * Null gives "", text and numbers their plain form, maps, collections and arrays their JSON
     * text, anything else its toString().
     */
    public static String objectToString(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof CharSequence) {
            return o.toString();
        }
        if (o instanceof Number || o instanceof Boolean || o instanceof Character) {
            return String.valueOf(o);
        }
        if (o instanceof Map || o instanceof Collection || o.getClass().isArray()) {
            return JSON.toJSONString(o);
        }
        return o.toString();
    }

    /**
     * Trace data as a string map: a map keeps its entries, JSON object text and plain Java beans
     * give their properties, and any other value is kept whole under "data". Null gives an empty
     * map.
     */
    public static Map<String, String> objectConvertToJson(Object data) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (data == null) {
            return result;
        }
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                if (e.getKey() != null) {
                    result.put(String.valueOf(e.getKey()), objectToString(e.getValue()));
                }
            }
            return result;
        }
        Object json = null;
        try {
            if (data instanceof CharSequence) {
                String text = data.toString().trim();
                if (text.startsWith("{")) {
                    json = JSON.parseObject(text);
                }
            } else if (!(data instanceof Number || data instanceof Boolean || data instanceof Collection
                    || data.getClass().isArray())) {
                json = JSON.toJSON(data);
            }
        } catch (Throwable ignored) {
            json = null;
        }
        if (json instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                result.put(e.getKey(), objectToString(e.getValue()));
            }
        } else {
            result.put("data", objectToString(data));
        }
        return result;
    }

    public static Map<String, String> hashMapConvert(Map<String, Object> map) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (map == null) {
            return result;
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.put(e.getKey(), objectToString(e.getValue()));
        }
        return result;
    }

    public static Map<String, String> mapFieldEntryToMap(List<MapFieldEntry> entries) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (entries == null) {
            return result;
        }
        for (MapFieldEntry entry : entries) {
            if (entry != null && entry.key != null) {
                result.put(entry.key, entry.value);
            }
        }
        return result;
    }

    public static List<MapFieldEntry> mapToMapFieldEntry(Map<String, String> map) {
        List<MapFieldEntry> result = new ArrayList<MapFieldEntry>();
        if (map == null) {
            return result;
        }
        // Maps read back from stored JSON may hold numbers, so keys and values are stringified.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) map).entrySet()) {
            result.add(new MapFieldEntry(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue())));
        }
        return result;
    }
}
