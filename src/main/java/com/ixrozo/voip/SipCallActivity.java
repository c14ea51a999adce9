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
import android.os.RemoteException;
import android.util.Log;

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

	private static final String THIS_FILE = "SipCallActivity";

	protected ISipService service;
	private boolean bound;
	private SipCallSession callSession;
	private ToneGenerator toneGenerator;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
			if (service == null) {
				return;
			}
			// States reported before the screen was bound
			try {
				SipCallSession call = service.getCurrentCall();
				if (call != null) {
					updateCall(call);
				}
				MediaState state = service.getCurrentMediaState();
				if (state != null && !isFinishing()) {
					onMediaStateChange(state);
				}
			} catch (RemoteException e) {
				Log.e(THIS_FILE, "service", e);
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
				SipCallSession call = intent.getParcelableExtra(SipManager.EXTRA_CALL_INFO);
				if (call != null) {
					updateCall(call);
				}
			} else if (SipManager.ACTION_SIP_MEDIA_CHANGED.equals(intent.getAction())) {
				MediaState state = intent.getParcelableExtra(SipManager.EXTRA_MEDIA_STATE);
				if (state != null) {
					onMediaStateChange(state);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(SipManager.ACTION_SIP_CALL_CHANGED);
		filter.addAction(SipManager.ACTION_SIP_MEDIA_CHANGED);
		registerReceiver(callReceiver, filter);
		try {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		} catch (RuntimeException e) {
			Log.w(THIS_FILE, "no tone generator", e);
		}
		Intent intent = new Intent(SipManager.INTENT_SIP_SERVICE);
		intent.setPackage(getPackageName());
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
		if (callSession != null && callSession.getCallId() != call.getCallId()) {
			return;
		}
		boolean changed = callSession == null || callSession.getCallState() != call.getCallState();
		callSession = call;
		if (changed && !isFinishing()) {
			onCallStateChanged(call.getCallState());
		}
	}

	protected void onCallStateChanged(int callState) {
		if (callState == SipCallSession.InvState.DISCONNECTED) {
			finish();
		}
	}

	protected void onMediaStateChange(MediaState state) {
	}

	private int callId() {
		return callSession != null ? callSession.getCallId() : SipCallSession.INVALID_CALL_ID;
	}

	/** Hangs the call up; without the service there is no call, and the screen closes. */
	public void handup() {
		if (service == null) {
			finish();
			return;
		}
		try {
			service.hangup(callId(), 0);
		} catch (RemoteException e) {
			Log.e(THIS_FILE, "hangup", e);
		}
	}

	/** 9/10: speaker on/off; 5/6: microphone mute on/off. */
	public void onTrigger(int whichAction) {
		if (service == null) {
			return;
		}
		try {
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
		} catch (RemoteException e) {
			Log.e(THIS_FILE, "trigger " + whichAction, e);
		}
	}

	/** Plays the DTMF tone and sends the key (KeyEvent.KEYCODE_0..9, STAR, POUND) into the call. */
	public void OnDtmf(int keyCode, int tone) {
		if (toneGenerator != null) {
			toneGenerator.startTone(tone, 150);
		}
		if (service == null) {
			return;
		}
		try {
			service.sendDtmf(callId(), keyCode);
		} catch (RemoteException e) {
			Log.e(THIS_FILE, "dtmf", e);
		}
	}
}
