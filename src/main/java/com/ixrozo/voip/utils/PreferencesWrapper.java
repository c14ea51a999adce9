/*
 * Stores per-codec priorities in the SIP settings returned by SipConfigManager, as one string
 * entry per codec and band; getCodecList supplies the codec names that the keys are built from.
 */
package com.ixrozo.voip.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrozo.voip.api.SipConfigManager;

/**
 * Codec settings of the SIP engine, kept with the other SIP settings.
 */
public class PreferencesWrapper {

	private static final String[] CODECS = { "PCMU/8000/1", "PCMA/8000/1", "G729/8000/1", "speex/16000/1",
			"GSM/8000/1" };

	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = SipConfigManager.getPreferences(context);
	}

	/** The codecs the engine offers, as name/clock rate/channels. */
	public String[] getCodecList() {
		// The same array is returned on every call, so all callers share it.
		return CODECS;
	}

	/** Sets a codec's priority for band "wb" (wide band) or "nb" (narrow band). */
	public void setCodecPriority(String codec, String band, String prio) {
		prefs.edit().putString(getCodecKey(codec, band), prio).apply();
	}

	private static String getCodecKey(String codec, String band) {
		// Lower-cases the codec and replaces its slashes, so "speex/16000/1" with band "wb"
		// becomes codec_speex_16000_1_wb.
		return "codec_" + codec.toLowerCase().replace("/", "_") + "_" + band;
	}
}
