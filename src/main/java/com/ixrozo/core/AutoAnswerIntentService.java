/*
 * Answers an incoming call when started. Intents are handled one at a time on a worker thread, and
 * the service stops itself afterwards.
 */
package com.ixrozo.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Answers the ringing call; PhoneReceiver starts it when the expected callback call rings.
 * Needs the ANSWER_PHONE_CALLS permission; without it the call is left ringing.
 */
public class AutoAnswerIntentService extends IntentService {

	private static final String THIS_FILE = "AutoAnswerIntentService";

	public AutoAnswerIntentService() {
		super(THIS_FILE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// acceptRingingCall exists only from Android O (API 26), so older devices leave the call
		// ringing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}
		try {
			TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
			tm.acceptRingingCall();
		} catch (SecurityException e) {
			Log.e(THIS_FILE, "acceptRingingCall denied:" + e.toString());
		}
	}
}
