/*
 * Stand-in for the SIP engine and the SIP server, which are not rebuilt. A plain service that
 * serves ISipService (declared for SipManager.INTENT_SIP_SERVICE): it opens the in-call screen,
 * moves an outgoing call CALLING -> EARLY -> CONFIRMED on the main looper and reports every call
 * state (SipManager.ACTION_SIP_CALL_CHANGED) and media state (SipManager.ACTION_SIP_MEDIA_CHANGED)
 * the way SipCallActivity listens. No audio, no network.
 */
package com.ixrozo.stub;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixrozo.activity.IncallActivity;
import com.ixrozo.voip.api.ISipService;
import com.ixrozo.voip.api.MediaState;
import com.ixrozo.voip.api.SipCallSession;
import com.ixrozo.voip.api.SipManager;
import com.ixrozo.voip.api.SipProfile;
import com.ixrozo.voip.api.SipProfileState;
import com.ixrozo.voip.db.DBProvider;

public class SipStubService extends Service {

	/** Delays, from the start of a call, of the EARLY and CONFIRMED states (ms). */
	private static final long EARLY_DELAY = 500;
	private static final long CONFIRMED_DELAY = 1500;

	private static SipStubService instance;
	private static Bundle lastHeaders;
	private static String lastDtmf = "";

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The registered account; null before the first account or after unregistering. */
	private SipProfile account;
	private SipCallSession current;
	private int nextCallId = 1;
	private boolean speakerOn, microMute;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SipManager.ACTION_SIP_REQUEST_RESTART.equals(intent.getAction())) {
				loadAccount();
			} else if (SipManager.ACTION_OUTGOING_UNREGISTER.equals(intent.getAction())) {
				account = null;
				disconnect(SipCallSession.INVALID_CALL_ID);
			}
		}
	};

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void showCallView(String number) {
			Intent intent = new Intent(SipStubService.this, IncallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("phone", number);
			startActivity(intent);
		}

		@Override
		public void makeCallWithOptions(final String callee, final int accountId, Bundle options) {
			lastHeaders = options == null ? null : options.getBundle(SipManager.EXTRA_CALL_EXTRA_HEADERS);
			handler.post(new Runnable() {
				public void run() {
					startCall(callee, accountId);
				}
			});
		}

		@Override
		public void hangup(final int callId) {
			handler.post(new Runnable() {
				public void run() {
					disconnect(callId);
				}
			});
		}

		@Override
		public void sendDtmf(int callId, int keyCode) {
			SipCallSession call = current;
			if (call != null && (callId == SipCallSession.INVALID_CALL_ID || callId == call.getCallId())) {
				// Digits are only appended to lastDtmf; nothing reaches the remote side, where a
				// SIP engine would send them as DTMF.
				lastDtmf += dtmfDigit(keyCode);
			}
		}

		@Override
		public void setSpeakerphoneOn(final boolean on) {
			handler.post(new Runnable() {
				public void run() {
					speakerOn = on;
					reportMedia();
				}
			});
		}

		@Override
		public void setMicrophoneMute(final boolean on) {
			handler.post(new Runnable() {
				public void run() {
					microMute = on;
					reportMedia();
				}
			});
		}

		@Override
		public SipCallSession getCurrentCall() {
			return current;
		}

		@Override
		public MediaState getCurrentMediaState() {
			return new MediaState(speakerOn, microMute);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		IntentFilter filter = new IntentFilter(SipManager.ACTION_SIP_REQUEST_RESTART);
		filter.addAction(SipManager.ACTION_OUTGOING_UNREGISTER);
		registerReceiver(receiver, filter);
		loadAccount();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** For tests: the extra headers (X-CALL-*) of the last makeCallWithOptions, or null. */
	public static Bundle lastCallHeaders() {
		return lastHeaders;
	}

	/** For tests: the DTMF digits sent during the last call. */
	public static String lastDtmf() {
		return lastDtmf;
	}

	/** For tests: the remote side hangs up the ongoing call (reported on the main looper). */
	public static void remoteHangup() {
		final SipStubService service = instance;
		if (service != null) {
			service.handler.post(new Runnable() {
				public void run() {
					service.disconnect(SipCallSession.INVALID_CALL_ID);
				}
			});
		}
	}

	/** Registers the first account of DBProvider, if any. */
	private void loadAccount() {
		account = null;
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null,
				null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					account = new SipProfile(c);
				}
			} finally {
				c.close();
			}
		}
	}

	/** The account is registered and DBProvider reports it active and valid for calls. */
	private boolean canCall(int accountId) {
		if (account == null || account.id != accountId) {
			return false;
		}
		boolean valid = false;
		Cursor c = getContentResolver().query(SipProfile.ACCOUNT_STATUS_URI, null, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					SipProfileState state = new SipProfileState(c);
					if (state.getDatabaseId() == accountId && state.isValidForCall()) {
						valid = true;
					}
				}
			} finally {
				c.close();
			}
		}
		return valid;
	}

	private void startCall(String callee, int accountId) {
		if (current != null) {
			disconnect(SipCallSession.INVALID_CALL_ID);
		}
		String host = account == null ? "" : account.reg_uri.replaceFirst("^sip:", "");
		current = new SipCallSession(nextCallId++, SipCallSession.InvState.NULL,
				"<sip:" + callee + "@" + host + ">");
		lastDtmf = "";
		if (!canCall(accountId)) {
			disconnect(SipCallSession.INVALID_CALL_ID);
			return;
		}
		setState(SipCallSession.InvState.CALLING);
		// EARLY and CONFIRMED come on fixed timers, 500 and 1500 ms after CALLING, whereas a real
		// SIP call reaches them only on the far end's provisional and final answers.
		later(current.getCallId(), SipCallSession.InvState.EARLY, EARLY_DELAY);
		later(current.getCallId(), SipCallSession.InvState.CONFIRMED, CONFIRMED_DELAY);
	}

	private void later(final int callId, final int state, long delay) {
		handler.postDelayed(new Runnable() {
			public void run() {
				if (current != null && current.getCallId() == callId) {
					setState(state);
				}
			}
		}, delay);
	}

	private void disconnect(int callId) {
		if (current != null && (callId == SipCallSession.INVALID_CALL_ID || callId == current.getCallId())) {
			setState(SipCallSession.InvState.DISCONNECTED);
		}
	}

	/** Moves the ongoing call to this state and reports it; a disconnected call is over. */
	private void setState(int state) {
		SipCallSession call = new SipCallSession(current.getCallId(), state, current.getRemoteContact());
		if (state == SipCallSession.InvState.DISCONNECTED) {
			current = null;
			speakerOn = false;
			microMute = false;
		} else {
			current = call;
		}
		Intent intent = new Intent(SipManager.ACTION_SIP_CALL_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra(SipManager.EXTRA_CALL_INFO, call);
		sendBroadcast(intent);
	}

	private void reportMedia() {
		Intent intent = new Intent(SipManager.ACTION_SIP_MEDIA_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra(SipManager.EXTRA_MEDIA_STATE, new MediaState(speakerOn, microMute));
		sendBroadcast(intent);
	}

	private static char dtmfDigit(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_STAR) {
			return '*';
		}
		if (keyCode == KeyEvent.KEYCODE_POUND) {
			return '#';
		}
		return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
	}
}
