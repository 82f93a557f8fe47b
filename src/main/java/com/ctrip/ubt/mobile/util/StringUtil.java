package com.ctrip.ubt.mobile.util;

public class StringUtil {
    private StringUtil() {
    }

    /** True for null or an empty string. */
    public static boolean emptyOrNull(String str) {
        return str == null || str.length() == 0;
    }

    /** Null (or the text "null") becomes "", anything else is returned as is. */
    public static String formatNullString(String str) {
        return str == null || "null".equals(str) ? "" : str;
    }
}
