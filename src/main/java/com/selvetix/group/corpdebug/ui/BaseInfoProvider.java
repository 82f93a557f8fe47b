/*
 * Supplies the push token to the debug screen through DebugBaseContext.
 */
package com.selvetix.group.corpdebug.ui;

public abstract class BaseInfoProvider {
    public abstract String getPushToken();
}
