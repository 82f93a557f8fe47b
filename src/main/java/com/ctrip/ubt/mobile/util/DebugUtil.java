/*
 * Reads debug-only settings from the dispatcher config: the debug HTTP URL and the debug TCP IP
 * list are returned only when the "Debug_Mode" integer is 1, and otherwise as empty strings.
 */
package com.ctrip.ubt.mobile.util;

import com.ctrip.ubt.mobile.common.DispatcherContext;

public class DebugUtil {

	public static String getHTTPDebugUrl() {
		return isDebugMode() ? DispatcherContext.getInstance().getConfigString("DISPATCH_URL_DEBUG", "") : "";
	}

	public static String getTCPDebugIP() {
		return isDebugMode() ? DispatcherContext.getInstance().getConfigString("IP_LIST_DEBUG", "") : "";
	}

	public static boolean isDebugMode() {
		return DispatcherContext.getInstance().getConfigInt("Debug_Mode", 0) == 1;
	}
}
