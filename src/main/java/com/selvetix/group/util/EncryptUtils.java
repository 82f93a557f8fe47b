package com.selvetix.group.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class EncryptUtils {

    /**
     * The text's UTF-8 bytes in Base64 without line breaks, so the result is safe as a header value.
     */
    public static String encode(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text == null");
        }
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
