package ctrip.foundation;

import android.content.Context;

/**
 * Holds the application context for foundation utilities (NetworkStateUtil and others) that have
 * no context of their own. MainApplication sets it first thing in onCreate.
 */
public class FoundationContextHolder {

    public static Context context;

    public static void setContext(Context context) {
        // The application context is kept so no activity is leaked through this static field.
        FoundationContextHolder.context = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }
}
