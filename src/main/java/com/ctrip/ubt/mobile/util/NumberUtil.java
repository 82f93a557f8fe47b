/*
 * Static helpers that concatenate byte arrays, write and read 32-bit ints in big-endian order, and
 * coerce loosely typed objects into Integer, Long, Short or String. The one-argument filter
 * methods pass a null default to the two-argument forms, so they return null when conversion
 * fails. Conversion errors are swallowed, not thrown.
 */
package com.ctrip.ubt.mobile.util;

import java.util.Date;

public class NumberUtil {
	/**
	 * Returns a new array holding bt1 followed by bt2, e.g. {1,2} and {3} give {1,2,3}; neither
	 * input may be null.
	 */
	public static byte[] byteMerge(byte[] bt1, byte[] bt2){
		byte[] bt3 = new byte[bt1.length+bt2.length];
	   	System.arraycopy(bt1, 0, bt3, 0, bt1.length);
	    System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
	    return bt3;
	}
	
	/**
	 * Stores nValue in four bytes from nIndex, most significant first, so 0x01020304 becomes 01 02
	 * 03 04. An index too near the end is caught and logged, possibly after some bytes were
	 * already written.
	 */
	public static void encodeBigEndian(int nValue, byte[] arrByte, int nIndex) {
	    try {
	    	arrByte[nIndex] = (byte) (nValue >> 24 & 0xFF);
	    	arrByte[nIndex + 1] = (byte) (nValue >> 16 & 0xFF);
	    	arrByte[nIndex + 2] = (byte) (nValue >> 8 & 0xFF);
	    	arrByte[nIndex + 3] = (byte) (nValue & 0xFF);
		} catch (Throwable e) {
			LogCatUtil.e("NumberUtil--encodeBigEndian Exception.", e.getMessage(),e);
		}
	}
	
	public static int decodeIntBigEndian(byte[] arrByte, int nIndex) {
    	 // Masking each byte with 0xFF stops sign extension, so bytes FF FF FF FE decode to -2.
    	 return (((arrByte[nIndex] & 0xFF) << 24) | ((arrByte[nIndex + 1] & 0xFF) << 16) | ((arrByte[nIndex + 2] & 0xFF) << 8 ) | ((arrByte[nIndex + 3] & 0xFF)));
	}
	
	public static Integer filterInt(Object intObject)
	{
		return filterInt(intObject, null);
	}
	
	public static Long filterLong(Object longObject)
	{
		return filterLong(longObject, null);
	}
	
	public static Short filterShort(Object shortOject, Short defaultValue)
	{
		// Numbers are narrowed with shortValue, so 70000 wraps to 4464; other types and unparsable
		// strings give defaultValue.
		if (shortOject == null)
			return defaultValue;
		
		try {
			if (shortOject instanceof Number)
				return ((Number)shortOject).shortValue();
			else if (shortOject instanceof String)
				return Short.parseShort(String.valueOf(shortOject));
		} catch (Throwable e) {
		}
		
		return defaultValue;
	}
	
	public static String filterString(Object intObject)
	{
		return filterString(intObject, null);
	}
	
	public static Integer filterInt(Object intObject, Integer defaultValue)
	{
		// A string such as "3.5" fails to parse and yields defaultValue, while a Double 3.9
		// truncates to 3.
		if (intObject == null)
			return defaultValue;
		
		try {
			if (intObject instanceof Number)
				return ((Number)intObject).intValue();
			else if (intObject instanceof String)
				return Integer.parseInt(String.valueOf(intObject));
		} catch (Throwable e) {
		}
		
		return defaultValue;
	}
	
	public static Long filterLong(Object longObject, Long defaultValue)
	{
		if (longObject == null)
			return defaultValue;
		
		try {
			if (longObject instanceof Number)
				return ((Number)longObject).longValue();
			else if (longObject instanceof String)
				return Long.parseLong((String)longObject);
			else if (longObject instanceof Date)
				return ((Date)longObject).getTime();
		} catch (Throwable e) {
		}
		
		return defaultValue;
	}
	
	public static String filterString(Object StringObject, String defaultValue)
	{
		if (StringObject == null)
			return defaultValue;
		
		// Any non-null object yields its toString result; defaultValue comes back only for null or
		// when toString throws.
		try {
			if (StringObject instanceof String)
				return (String)StringObject;
			else 
				return StringObject.toString();
		} catch (Throwable e) {
		}
		
		return defaultValue;
	}
	
	public static Short filterShort(Object intObject)
	{
		return filterShort(intObject,null);
	}

	private NumberUtil() {
	}
}
