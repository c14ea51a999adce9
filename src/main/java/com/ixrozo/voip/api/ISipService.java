/*
 * Defines the operations the call screens use to drive the SIP service. Stub is a Binder that
 * implements the interface, so the service can return a Stub subclass from onBind and asInterface
 * just casts it back. No parceling takes place, because both sides share the process.
 */
package com.ixrozo.voip.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The SIP service interface, in the style of an aidl one; the service runs in the app's process,
 * so its binder is the Stub itself. A call state change is reported by the broadcast
 * SipManager.ACTION_SIP_CALL_CHANGED, a media state change by SipManager.ACTION_SIP_MEDIA_CHANGED.
 */
public interface ISipService {

	/** Shows the in-call screen for this number. */
	void showCallView(String number);

	/** Calls callee from the account; options may carry SipManager.EXTRA_CALL_EXTRA_HEADERS. */
	void makeCallWithOptions(String callee, int accountId, Bundle options);

	/** Ends the call; SipCallSession.INVALID_CALL_ID means the ongoing call. */
	void hangup(int callId);

	/** Sends a DTMF digit given as KeyEvent.KEYCODE_0..9, KEYCODE_STAR or KEYCODE_POUND. */
	void sendDtmf(int callId, int keyCode);

	void setSpeakerphoneOn(boolean on);

	/**
	 * true mutes the microphone, false unmutes it.
	 */
	void setMicrophoneMute(boolean on);

	/** The ongoing call, or null. */
	SipCallSession getCurrentCall();

	/**
	 * Read by SipCallActivity when it connects, to show the audio state that was set before the
	 * screen existed.
	 */
	MediaState getCurrentMediaState();

	public static abstract class Stub extends Binder implements ISipService {

		/** The service behind the binder; null for a null binder. */
		public static ISipService asInterface(IBinder obj) {
			// A null binder, a proxy from another process or any other class fails the instanceof
			// test and yields null.
			return obj instanceof ISipService ? (ISipService) obj : null;
		}
	}
}
