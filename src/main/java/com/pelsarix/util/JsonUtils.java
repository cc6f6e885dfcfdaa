/*
 * Reads values from a JSONObject with a fallback: a missing key, or a value that cannot convert,
 * leaves the default, and conversion errors only print a stack trace. The variants that take
 * several keys try them in order and stop at the first key that is present and converts.
 */
package com.pelsarix.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static String optString(JSONObject json, String key, String defValue) {
		if (defValue == null) {
			defValue = "";
		}
		if (json.has(key)) {
			try {
				// Any value type becomes its string form, so the number 5 gives "5" and a JSON
				// null gives "null". A null default becomes an empty string.
				defValue = "" + json.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defValue;
	}

	public static String optStringFromKeys(JSONObject json, String defValue, String...keys) {
		if (defValue == null) {
			defValue = "";
		}
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (json.has(key)) {
				try {
					defValue = "" + json.get(key).toString();
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defValue;
	}
	
	public static JSONObject optJSONObject(JSONObject json, String...keys) {
		// Returns a new empty object, never null, when no key yields an object.
		JSONObject defValue = new JSONObject();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (json.has(key)) {
				try {
					defValue = json.getJSONObject(key);
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defValue;
	}
	
	public static JSONArray optJSONArray(JSONObject json, String...keys) {
		JSONArray defValue = new JSONArray();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (json.has(key)) {
				try {
					defValue = json.getJSONArray(key);
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defValue;
	}

	public static long optLong(JSONObject json, long defaultValue, String...keys) {
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (json.has(key)) {
				try {
					// A present key whose value does not convert throws and skips the break, so
					// the next key is tried. With keys "a" and "b", where "a" holds "x", the value
					// of b is returned.
					defaultValue = json.getLong(key);
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defaultValue;
	}

	public static int optIntFromKeys(JSONObject json, int defaultValue, String...keys) {
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (json.has(key)) {
				try {
					defaultValue = json.getInt(key);
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defaultValue;
	}

	public static boolean optBoolean(JSONObject json, boolean defaultValue, String...keys) {
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (json.has(key)) {
				try {
					defaultValue = json.getBoolean(key);
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defaultValue;
	}

	public static int optInt(JSONObject json, String key, int defValue) {
		if (json.has(key)) {
			try {
				defValue = (int) json.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return defValue;
	}
}
