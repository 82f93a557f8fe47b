/*
 * Converts a list of arbitrary objects into an org.json JSONArray. Collections, Java arrays and
 * maps become JSONArray or JSONObject values, and null elements are dropped.
 */
package com.ctrip.ubt.mobile.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private static JSONArray createJSONArray(Object array) {
		// Reflection lets primitive arrays such as int[] work too, with Array.get boxing each
		// element.
		int arrayLength = Array.getLength(array);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < arrayLength; i++) {
			jsonArray.put(Array.get(array, i));
		}
		return jsonArray;
	}

	public static JSONArray put2JSONArray(List<Object> list) throws JSONException {
		JSONArray jArray = new JSONArray();
		for (Object o : list) {
			if (o == null) {
				continue;
			}
			// Collections are tested first, then arrays, then maps. Anything else is stored as it
			// is.
			if (o instanceof Collection<?>)
				jArray.put(new JSONArray((Collection<?>) o));
			else if (o.getClass().isArray()) {
				jArray.put(createJSONArray(o));
			} else if (o instanceof Map<?, ?>)
				jArray.put(new JSONObject((Map<?, ?>) o));
			else
				jArray.put(o);
		}
		return jArray;
	}
}
