/*
 * Maps phone numbers to places. Regex checks classify a number, two prefix tables turn mobile
 * prefixes and area codes into cities, and a fixed table names countries. Both asset tables start
 * empty and are swapped in whole once loading ends, so lookups made earlier simply miss; callers
 * can check hasInit or wait for the broadcast.
 */
package com.ixrozo.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Number-to-place lookups. Mobile prefixes and area codes come from assets/place.txt, read by
 * init on a background thread, which then sends ACTION_INIT_COMPLETED. The number-type checks and
 * the international codes need no data file and work before init.
 */
public class PlaceUtil {

	private static final String THIS_FILE = "PlaceUtil";
	private static final String ACTION_INIT_COMPLETED = "com.ixrozo.place.init.completed";
	private static final String DATA_FILE = "place.txt";

	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
	/**
	 * Any digits may follow the area code, including none, so "010" on its own already matches.
	 */
	private static final Pattern TELECOM = Pattern.compile("0(10|2\\d|[3-9]\\d\\d)\\d*");

	/**
	 * Entries are searched in array order and the first match wins. No code here is the start of
	 * another, so the order does not change results.
	 */
	private static final String[][] INTERNATIONAL = { { "1", "美国/加拿大" },
			{ "7", "俄罗斯" }, { "33", "法国" }, { "44", "英国" }, { "49", "德国" },
			{ "60", "马来西亚" }, { "61", "澳大利亚" }, { "65", "新加坡" }, { "81", "日本" },
			{ "82", "韩国" }, { "86", "中国" }, { "852", "中国香港" }, { "853", "中国澳门" },
			{ "886", "中国台湾" } };

	/**
	 * Volatile, so the loader thread's writes are seen by the UI thread without locks.
	 */
	private static volatile boolean hasInit;
	private static volatile Map<String, String> mobileMap = new HashMap<String, String>();
	private static volatile Map<String, String> areaMap = new HashMap<String, String>();

	/**
	 * Each call starts another thread and reloads the file. hasInit becomes true only after the
	 * maps are replaced, and the broadcast follows, so receivers see the full data. A failed read
	 * still ends with hasInit true and the broadcast sent.
	 */
	public static void init(final Context context) {
		new Thread() {
			@Override
			public void run() {
				load(context);
				hasInit = true;
				context.sendBroadcast(new Intent(ACTION_INIT_COMPLETED));
			}
		}.start();
	}

	/**
	 * Builds fresh maps and publishes them only at the end, so readers never see a half-filled map
	 * while the file is read. Lines before the first "[mobile]" or "[area]" header are ignored,
	 * and a repeated key keeps its last value. On a read error, the entries read so far are still
	 * published.
	 */
	private static void load(Context context) {
		Map<String, String> mobile = new HashMap<String, String>();
		Map<String, String> area = new HashMap<String, String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DATA_FILE), "UTF-8"));
			Map<String, String> section = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if ("[mobile]".equals(line)) {
					section = mobile;
				} else if ("[area]".equals(line)) {
					section = area;
				} else if (section != null) {
					// The limit of 2 splits only at the first run of whitespace, so a line such as
					// "0755 a b" stores key "0755" with value "a b". A line with no value is
					// skipped.
					String[] parts = line.split("\\s+", 2);
					if (parts.length == 2) {
						section.put(parts[0], parts[1]);
					}
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "load error:" + e.toString());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		mobileMap = mobile;
		areaMap = area;
	}

	public static boolean hasInit() {
		return hasInit;
	}

	/**
	 * The city of a mobile number by its longest known prefix (7 digits down to 3), or null (also
	 * before init, when the data is empty).
	 */
	public static String queryMobile(String phone) {
		Map<String, String> map = mobileMap;
		// For "13812345678" it tries "1381234", "138123", "13812", "1381", then "138", so a longer
		// entry beats a shorter one. A number under 3 characters skips the loop and gives null;
		// phone must not be null.
		for (int len = Math.min(7, phone.length()); len >= 3; len--) {
			String city = map.get(phone.substring(0, len));
			if (city != null) {
				return city;
			}
		}
		return null;
	}

	/**
	 * The area code of a city name, or null.
	 */
	public static String queryTelecomCode(String area) {
		// Scans every area linearly. If two codes share a city name, which code is returned
		// depends on HashMap order.
		for (Map.Entry<String, String> e : areaMap.entrySet()) {
			if (area.equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * The city of a landline number (one that isTelecomNumber accepts) by its area code (3 digits
	 * for 01x/02x, otherwise 4), or null; null before init, when the data is empty.
	 */
	public static String queryTelecom(String phone) {
		// The second character picks the code length: "02112345678" looks up "021", and
		// "07551234567" looks up "0755".
		return areaMap.get(phone.substring(0, phone.charAt(1) <= '2' ? 3 : 4));
	}

	/**
	 * The country of an international prefix as getInterNumber gives it ("+86", "0086"), or null.
	 */
	public static String queryInternational(String code) {
		// Without a leading "+" or "00" the strip yields null and no entry matches, so "86" on its
		// own returns null.
		String bare = stripInterPrefix(code);
		for (String[] c : INTERNATIONAL) {
			if (c[0].equals(bare)) {
				return c[1];
			}
		}
		return null;
	}

	/**
	 * The international prefix exactly as it begins phone ("+86", "0086", "001"), or null when
	 * phone does not start with "+" or "00" and a known country code followed by more digits.
	 */
	public static String getInterNumber(String phone) {
		// For example, "+8613812345678" strips to "8613812345678" with lead 1; "86" matches with
		// digits left over, so "+86" is returned. "0086…" gives "0086" the same way, while a bare
		// "+86" has nothing after the code and returns null.
		String rest = stripInterPrefix(phone);
		if (rest == null) {
			return null;
		}
		int lead = phone.length() - rest.length();
		for (String[] c : INTERNATIONAL) {
			if (rest.startsWith(c[0]) && rest.length() > c[0].length()) {
				return phone.substring(0, lead + c[0].length());
			}
		}
		return null;
	}

	private static String stripInterPrefix(String s) {
		// "+" is tested first, so "+00…" strips only the plus.
		if (s.startsWith("+")) {
			return s.substring(1);
		} else if (s.startsWith("00")) {
			return s.substring(2);
		}
		return null;
	}

	/** 11 digits starting with 13 to 19. */
	public static boolean isMobileNumber(String phone) {
		return phone != null && MOBILE.matcher(phone).matches();
	}

	/** Digits starting with an area code: 010, 02x or 0xxx (x from 3). */
	public static boolean isTelecomNumber(String phone) {
		return phone != null && TELECOM.matcher(phone).matches();
	}
}
