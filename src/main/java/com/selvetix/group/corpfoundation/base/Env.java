package com.selvetix.group.corpfoundation.base;

import android.util.Log;

/**
 * Build environment switches read across the app. MainApplication.setEnv assigns both at start;
 * until then they hold the release values.
 */
public class Env {

    /**
     * True turns on debug-only behaviour: the debug button, header logging, ARouter debug and the
     * host switch.
     */
    public static boolean isDebug = false;

    /**
     * Lowest android.util.Log priority CorpLog lets through. CorpLog copies it when it loads.
     */
    public static int LOG_LEVEL = Log.ERROR;
}
