/*
 * Holds the action strings and extra keys that the SIP service and the call screens must agree on;
 * it cannot be instantiated.
 */
package com.ixrozo.voip.api;

/**
 * Intents and extras shared by the SIP service and the call screens.
 */
public final class SipManager {
	/** Action of the implicit intent that starts and binds the SIP service. */
	public static final String INTENT_SIP_SERVICE = "com.ixrozo.voip.service.SipService";
	/** Sent by the service on every call state change, with EXTRA_CALL_INFO. */
	public static final String ACTION_SIP_CALL_CHANGED = "com.ixrozo.voip.service.CALL_CHANGED";
	/** Sent by the service on every media state change, with EXTRA_MEDIA_STATE. */
	public static final String ACTION_SIP_MEDIA_CHANGED = "com.ixrozo.voip.service.MEDIA_CHANGED";
	/** Asks the service to reload the account (sent after each account write). */
	public static final String ACTION_SIP_REQUEST_RESTART = "com.ixrozo.voip.service.ACTION_SIP_REQUEST_RESTART";
	/** Asks the service to unregister the outgoing account. */
	public static final String ACTION_OUTGOING_UNREGISTER = "com.ixrozo.voip.service.ACTION_OUTGOING_UNREGISTER";

	/**
	 * Key of the SipCallSession parcelable in ACTION_SIP_CALL_CHANGED.
	 */
	public static final String EXTRA_CALL_INFO = "call_info";
	/**
	 * Key of the MediaState parcelable in ACTION_SIP_MEDIA_CHANGED.
	 */
	public static final String EXTRA_MEDIA_STATE = "media_state";
	/** Bundle of extra SIP headers in the options of makeCallWithOptions. */
	public static final String EXTRA_CALL_EXTRA_HEADERS = "opt_call_extra_headers";

	private SipManager() {
	}
}
