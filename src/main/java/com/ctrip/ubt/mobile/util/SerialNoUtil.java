/*
 * Holds a static long counter starting at zero in a class that cannot be instantiated.
 */
package com.ctrip.ubt.mobile.util;

public class SerialNoUtil {
	private SerialNoUtil() {
	}

	private static long serialNo = 0;
}
