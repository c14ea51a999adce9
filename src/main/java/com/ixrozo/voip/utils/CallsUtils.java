/*
 * Turns a numeric call state into the localised label shown for it: a switch picks a string
 * resource id, and the given Context resolves it once at the end.
 */
package com.ixrozo.voip.utils;

import android.content.Context;

import com.ixrozo.voip.R;
import com.ixrozo.voip.api.SipCallSession;

public class CallsUtils {

	/** The text shown for a SipCallSession.InvState value. */
	public static String getStringCallState(int state, Context context) {
		int res;
		switch (state) {
		case SipCallSession.InvState.CALLING:
			res = R.string.call_state_calling;
			break;
		case SipCallSession.InvState.INCOMING:
			res = R.string.call_state_incoming;
			break;
		case SipCallSession.InvState.EARLY:
			res = R.string.call_state_early;
			break;
		case SipCallSession.InvState.CONNECTING:
			res = R.string.call_state_connecting;
			break;
		case SipCallSession.InvState.CONFIRMED:
			res = R.string.call_state_confirmed;
			break;
		case SipCallSession.InvState.DISCONNECTED:
			res = R.string.call_state_disconnected;
			break;
		// Any value not listed gets the call_state_null label instead of an exception.
		default:
			res = R.string.call_state_null;
			break;
		}
		return context.getString(res);
	}
}
