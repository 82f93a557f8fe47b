package com.selvetix.group.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvetix.group.config.CorpConfig;

/**
 * The preference files the web layer fills: complete corp-site info, custom navigation-bar
 * resources (images and colours) and the guide images.
 */
public class SharedPrefUtils {

    private static final String PREF_GUIDE_IMAGES = "PREF_GUIDE_IMAGES";
    private static final String KEY_GUIDE_IMAGES = "guide_images";

    public static SharedPreferences getCompleteCorpSitesPref() {
        return CorpConfig.appContext.getSharedPreferences(CorpConfig.PREF_COMPLETE_CORPSITES_INFO, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCustomResourcePref() {
        return CorpConfig.appContext.getSharedPreferences(CorpConfig.PREF_CUSTOM_RESOURCE, Context.MODE_PRIVATE);
    }

    /**
     * Stores the guide image list (JSON text); "" clears it.
     */
    public static void saveGuideImages(String images) {
        CorpConfig.appContext.getSharedPreferences(PREF_GUIDE_IMAGES, Context.MODE_PRIVATE)
                .edit().putString(KEY_GUIDE_IMAGES, images).commit();
    }
}
