/*
 * The screen registers its broadcast receiver and binds the SIP service in onCreate, and undoes
 * both in onDestroy. Call updates, whether from broadcasts, initCallSession or the service's
 * current call on connect, all go through updateCall. updateCall follows one call id and forwards
 * only state changes to onCallStateChanged. Subclasses override the two state hooks and use
 * handup, onTrigger and OnDtmf, which act only while the service is connected.
 */
package com.ixrozo.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.IBinder;

import com.ixrozo.voip.api.ISipService;
import com.ixrozo.voip.api.MediaState;
import com.ixrozo.voip.api.SipCallSession;
import com.ixrozo.voip.api.SipManager;

/**
 * Base of the call screens. It binds the SIP service, listens to the call and media state
 * broadcasts of the service and hands them to onCallStateChanged and onMediaStateChange on the UI
 * thread; on DISCONNECTED it finishes.
 */
public class SipCallActivity extends Activity {

	private ISipService service;
	private boolean bound;
	/**
	 * The followed call; the first non-null session reported fixes its id.
	 */
	private SipCallSession callSession;
	/**
	 * Created on the first DTMF key and released in onDestroy.
	 */
	private ToneGenerator toneGenerator;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Null when the binder is not the in-process service object.
			service = ISipService.Stub.asInterface(binder);
			if (service == null) {
				return;
			}
			// States reported before the screen was bound
			SipCallSession call = service.getCurrentCall();
			if (call != null) {
				updateCall(call);
			}
			// Skipped if the call update above has already finished the screen on DISCONNECTED.
			if (!isFinishing()) {
				onMediaStateChange(service.getCurrentMediaState());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SipManager.ACTION_SIP_CALL_CHANGED.equals(intent.getAction())) {
				// Receivers registered without a handler run on the main thread, so the hooks run
				// on the UI thread. Any action other than the call change is treated as a media
				// change, which is sound only because the filter admits just these two actions.
				updateCall(intent.getParcelableExtra(SipManager.EXTRA_CALL_INFO));
			} else {
				onMediaStateChange(intent.getParcelableExtra(SipManager.EXTRA_MEDIA_STATE));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(SipManager.ACTION_SIP_CALL_CHANGED);
		filter.addAction(SipManager.ACTION_SIP_MEDIA_CHANGED);
		// Registered before binding, so no broadcast sent while the connection is being set up is
		// lost; earlier states are read back in onServiceConnected.
		registerReceiver(callReceiver, filter);
		Intent intent = new Intent(SipManager.INTENT_SIP_SERVICE);
		// Limits the intent to this app's package; the platform refuses to bind an implicit
		// service intent on newer versions.
		intent.setPackage(getPackageName());
		// Records whether the bind succeeded, so onDestroy only unbinds a live binding.
		bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(callReceiver);
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		service = null;
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		super.onDestroy();
	}

	/** Follows this call (null keeps the current one) and shows its state. */
	public void initCallSession(SipCallSession session) {
		if (session != null) {
			updateCall(session);
		}
	}

	/** Only the followed call counts; the first call reported is followed when none is. */
	private void updateCall(SipCallSession call) {
		// Once a call is followed, updates for any other call id are ignored.
		if (callSession != null && callSession.getCallId() != call.getCallId()) {
			return;
		}
		// A repeated state only replaces the stored session, without notifying again.
		boolean changed = callSession == null || callSession.getCallState() != call.getCallState();
		callSession = call;
		if (changed && !isFinishing()) {
			onCallStateChanged(call.getCallState());
		}
	}

	protected void onCallStateChanged(int callState) {
		// Subclasses that override this must call super to keep closing the screen when the call
		// ends.
		if (callState == SipCallSession.InvState.DISCONNECTED) {
			finish();
		}
	}

	protected void onMediaStateChange(MediaState state) {
	}

	private int callId() {
		// INVALID_CALL_ID lets the service act on the ongoing call before this screen knows any
		// call.
		return callSession != null ? callSession.getCallId() : SipCallSession.INVALID_CALL_ID;
	}

	/** Hangs the call up; without the service there is no call, and the screen closes. */
	public void handup() {
		if (service == null) {
			finish();
			return;
		}
		service.hangup(callId());
	}

	/** 9/10: speaker on/off; 5/6: microphone mute on/off. */
	public void onTrigger(int whichAction) {
		if (service == null) {
			return;
		}
		// Any other value does nothing, and the request is dropped silently while the service is
		// not connected.
		switch (whichAction) {
		case 9:
			service.setSpeakerphoneOn(true);
			break;
		case 10:
			service.setSpeakerphoneOn(false);
			break;
		case 5:
			service.setMicrophoneMute(true);
			break;
		case 6:
			service.setMicrophoneMute(false);
			break;
		}
	}

	/** Plays the DTMF tone and sends the key (KeyEvent.KEYCODE_0..9, STAR, POUND) into the call. */
	public void OnDtmf(int keyCode, int tone) {
		if (toneGenerator == null) {
			// Volume 80 on ToneGenerator's 0..100 scale; each tone lasts 150 ms and plays even
			// when the service is not connected.
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		}
		toneGenerator.startTone(tone, 150);
		if (service != null) {
			service.sendDtmf(callId(), keyCode);
		}
	}
}
