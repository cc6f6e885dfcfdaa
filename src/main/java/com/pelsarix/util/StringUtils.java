/*
 * Checks strings against fixed regular expressions and offers small string helpers, plus JSON
 * lookups that follow the same-named JsonUtils methods. Each check uses matches(), so the whole
 * string must fit the pattern.
 */
package com.pelsarix.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字符串工具类
 */
public class StringUtils {
	public static boolean contains(String str, String part) {
		// An empty part is found in any string, since indexOf returns 0 for it.
		return str.indexOf(part) != -1;
	}

	/**
	 * 验证手机号码是否合法
	 */
	public static boolean isMobile(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return false;
		}

		// Null or empty gives false. The whole string must match, so "13812345678" passes while a
		// number with spaces or a leading plus sign fails.
		String telRegex = "[1][3456789]\\d{9}";
		// "[1]"代表第1位为数字1，"[3456789]"代表第二位可以为3～9中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。

		return phoneNumber.matches(telRegex);
	}

	/**
	 * 验证手机号码是否合法
	 */
	public static boolean isPhoneNumber(String mobiles) {
		if (TextUtils.isEmpty(mobiles)) {
			return false;
		}

		// Looser than isMobile because any second digit is accepted, so "12345678901" passes here
		// and fails there.
		String telRegex = "[1]\\d{10}";// "[1]"代表第1位为数字1，"\\d{10}"代表后面是可以是0～9的数字，有10位。
		return mobiles.matches(telRegex);
	}

	/**
	 * 密码至少六位
	 */
	public static boolean isAtLeastSixChars(String str) {
		// Counts chars only, so any six characters pass, spaces included.
		if (str.length() < 6) {
			return false;
		}
		return true;
	}

	/**
	 * 至少包含一个英文字母, 6 - 18 位
	 */
	public static boolean isAlnumPassword(String password) {
		// The lookahead rejects strings made only of non-letters, then 6 to 18 characters of any
		// kind must follow: "123456" fails and "12345a" passes.
		String patternString = "^(?![^a-zA-Z]+$).{6,18}$";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(password);
		return matcher.matches();
	}

	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern
				.compile("^[+]?[\\d]+(([\\.]{1}[\\d]+)|([\\d]*))$");// 这个是匹配浮点,X.XX这种格式的
		Matcher isNum = pattern.matcher(str);
		return isNum.matches();
	}

	public static float parseFloatOr(String str, float def) {
		float f = def;
		Pattern pattern = Pattern
				.compile("^[+]?[\\d]+(([\\.]{1}[\\d]+)|([\\d]*))$");
		Matcher isNum = pattern.matcher(str);
		// Only text that the isNumeric pattern accepts is parsed; anything else returns def. A
		// digit string too large for a float parses to infinity.
		if (isNum.matches()) {
			f = Float.parseFloat(str);
		}
		return f;
	}

	public static int parseIntOr(String str, int def) {
		int num = def;
		// Unsigned digits only. Digit strings outside int range, such as "3000000000", also give
		// the default.
		Pattern pattern = Pattern.compile("^[0-9]\\d*$");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			try {
				num = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				num = def;
			}
		}
		return num;
	}

	/**
	 * 检查输入的用户名是否邮箱格式
	 */
	public static boolean isEmail(String string) {
		String regex = "^([a-zA-Z0-9]+[_|\\-|\\.]?)*[a-zA-Z0-9]+@([a-zA-Z0-9]+[_|\\-|\\.]?)*[a-zA-Z0-9]+(\\.[a-zA-Z]{2,3})+$";
		return Pattern.compile(regex).matcher(string).matches();

	}

	/**
	 * 是否全为汉字
	 */
	public static boolean isChinese(String str) {
		// Only characters from U+4E00 to U+9FA5 count, and the + makes an empty string fail.
		String regex = "^[\u4e00-\u9fa5]+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * 身份证
	 */
	public static boolean isIdCard(String str) {
		// Checks shape only: 17 digits followed by a digit or a lowercase x, so a final uppercase
		// X fails.
		String regex = "\\d{17}([0-9]|x)";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	/**
	 * This and the JSON helpers below return the same results as the JsonUtils methods of the same
	 * name.
	 */
	public static String optString(JSONObject json, String key, String defValue) {
		if (defValue == null) {
			defValue = "";
		}
		if (json.has(key)) {
			try {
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
					defValue = "" + json.get(key);
					break;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return defValue;
	}
	
	public static JSONObject optJSONObject(JSONObject json, String...keys) {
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

	public static boolean optBoolean(JSONObject json, boolean defaultValue,
			String... keys) {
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

	public static boolean containsAny(String source, String... words) {
		boolean flag = false;
		for (String word : words) {
			// Compares whole strings with equals, not substrings, so containsAny("ab", "a") is
			// false. Passing no words also gives false.
			if (source.equals(word)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public static String cleanHtml(String text) {
		// Each replace runs once over the result of the one before, so four spaces become two: the
		// two-space rule halves them, and the longer rules then find nothing.
		return text.replace("<br />", "\n")
				.replace("&nbsp;", " ")
				.replace("  ", " ").replace("   ", " ").replace("    ", " ")
				.replace("\n\n", "\n").replace("\n\n\n", "\n")
				.replace("\n\n\n\n", "\n");
	}
	
	public static String orDefault(String str, String defValue) {
		if (defValue == null) {
			defValue = "";
		}
		// A null or empty str gives the default, and a null default becomes an empty string.
		if (!TextUtils.isEmpty(str)) {
			return str;
		} else {
			return defValue;
		}
	}
}
