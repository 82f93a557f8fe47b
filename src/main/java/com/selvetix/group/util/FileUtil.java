package com.selvetix.group.util;

import android.content.Context;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;

import java.io.File;

/**
 * The app's working folder for pictures it writes before sending them (the image picker's
 * temp.jpg): the app's external cache folder, or its internal one when there is no external
 * storage. It is created when this class is first used.
 */
public class FileUtil {

    public static final String FOLDER = initFolder();

    private static String initFolder() {
        Context context = CorpContextHolder.getContext();
        if (context == null) {
            context = CorpConfig.appContext;
        }
        File dir = null;
        if (context != null) {
            dir = context.getExternalCacheDir();
            if (dir == null) {
                dir = context.getCacheDir();
            }
            dir = new File(dir, "images");
        } else {
            dir = new File(System.getProperty("java.io.tmpdir"), "images");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
