package com.selvetix.group.corpfoundation.utils;

import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class Utils {

    /**
     * The device's own language (Resources.getSystem(), not the app's possibly switched locale) as
     * the app's language code: "chs" for simplified Chinese, "cht" for traditional Chinese
     * (Hant script or TW, HK, MO), otherwise the ISO language, for example "en".
     */
    public static String getSystemLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            if ("Hant".equalsIgnoreCase(locale.getScript()) || "TW".equals(country)
                    || "HK".equals(country) || "MO".equals(country)) {
                return "cht";
            }
            return "chs";
        }
        return language;
    }

    /**
     * Screen width in pixels.
     */
    public static int getDisplayWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
