/*
 * Wraps one private SharedPreferences file with static typed get and set pairs. Every call looks
 * the file up again, and every setter commits immediately.
 */
package com.ixrozo.voip.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SIP settings, kept in their own preferences file.
 */
public class SipConfigManager {

	private static final String PREFS_NAME = "sip_config";

	/** Speaker (output) level, float, 1.0 = unchanged. */
	public static final String SND_SPEAKER_LEVEL = "snd_speaker_level";
	/** Microphone (input) level, float, 1.0 = unchanged. */
	public static final String SND_MIC_LEVEL = "snd_mic_level";
	/** Echo cancellation on/off, boolean. */
	public static final String ECHO_CANCELLATION = "echo_cancellation";

	public static SharedPreferences getPreferences(Context context) {
		// The platform caches SharedPreferences by name, so repeated lookups return the same
		// instance.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getPreferenceIntegerValue(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static void setPreferenceIntegerValue(Context context, String key, int value) {
		// commit writes to disk synchronously on the calling thread; the boolean it returns is not
		// checked.
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static boolean getPreferenceBooleanValue(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static float getPreferenceFloatValue(Context context, String key, float defaultValue) {
		// SharedPreferences throws ClassCastException when the key holds a value of another type.
		return getPreferences(context).getFloat(key, defaultValue);
	}

	public static void setPreferenceFloatValue(Context context, String key, float value) {
		getPreferences(context).edit().putFloat(key, value).commit();
	}
}
