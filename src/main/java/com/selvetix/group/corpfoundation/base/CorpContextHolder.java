/*
 * Holds the process-wide Application, Context and main-thread Handler as statics so code without a
 * Context can reach them. setContext must run before initMainHandler, and getUIHandler returns
 * null until initMainHandler has run.
 */
package com.selvetix.group.corpfoundation.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

public class CorpContextHolder {
    private static Application mainApplication;
    private static Context mContext;
    private static Handler mainHandler;

    /**
     * Builds the handler on the stored context's main looper, so anything posted to it runs on the
     * UI thread.
     */
    public static void initMainHandler() {
        if (mContext == null) throw new IllegalArgumentException("Context must be init");
        mainHandler = new Handler(mContext.getMainLooper());
    }

    public static Application getApplication() {
        return mainApplication;
    }

    public static Context getContext() {
        return mContext;
    }

    public static Handler getUIHandler() {
        return mainHandler;
    }

    public static void setApplication(Application application) {
        mainApplication = application;
    }

    public static void setContext(Context context) {
        mContext = context;
    }
}
