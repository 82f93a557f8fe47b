/*
 * Static holder for the one BaseInfoProvider. init and setBaseInfoProvider both overwrite it, so
 * the last call wins, and the getter returns null until either runs.
 */
package com.selvetix.group.corpdebug.ui;

public class DebugBaseContext {
    private static BaseInfoProvider baseInfoProvider;

    public static BaseInfoProvider getBaseInfoProvider() {
        return baseInfoProvider;
    }

    public static void init(BaseInfoProvider provider) {
        baseInfoProvider = provider;
    }

    public static void setBaseInfoProvider(BaseInfoProvider baseInfoProvider) {
        DebugBaseContext.baseInfoProvider = baseInfoProvider;
    }
}
