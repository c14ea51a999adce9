package com.ixrozo.voip.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The SIP service interface, written the way aidl would generate it. A call state change is
 * reported by the broadcast SipManager.ACTION_SIP_CALL_CHANGED, a media state change by
 * SipManager.ACTION_SIP_MEDIA_CHANGED.
 */
public interface ISipService extends IInterface {

	/** Shows the in-call screen for this number. */
	void showCallView(String number) throws RemoteException;

	/** Calls callee from the account; options may carry SipManager.EXTRA_CALL_EXTRA_HEADERS. */
	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	/** Ends the call; SipCallSession.INVALID_CALL_ID means the ongoing call. */
	void hangup(int callId, int code) throws RemoteException;

	/** Sends a DTMF digit given as KeyEvent.KEYCODE_0..9, KEYCODE_STAR or KEYCODE_POUND. */
	void sendDtmf(int callId, int keyCode) throws RemoteException;

	void setSpeakerphoneOn(boolean on) throws RemoteException;

	void setMicrophoneMute(boolean on) throws RemoteException;

	/** The ongoing call, or null. */
	SipCallSession getCurrentCall() throws RemoteException;

	MediaState getCurrentMediaState() throws RemoteException;

	public static abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.ixrozo.voip.api.ISipService";

		static final int TRANSACTION_showCallView = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_makeCallWithOptions = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_hangup = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_sendDtmf = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_setSpeakerphoneOn = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_setMicrophoneMute = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getCurrentCall = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getCurrentMediaState = IBinder.FIRST_CALL_TRANSACTION + 7;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object itself in-process, a Proxy otherwise; null for a null binder. */
		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISipService) {
				return (ISipService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (code < TRANSACTION_showCallView || code > TRANSACTION_getCurrentMediaState) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			Parcelable result = null;
			switch (code) {
			case TRANSACTION_showCallView:
				showCallView(data.readString());
				break;
			case TRANSACTION_makeCallWithOptions:
				String callee = data.readString();
				int accountId = data.readInt();
				Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				makeCallWithOptions(callee, accountId, options);
				break;
			case TRANSACTION_hangup:
				hangup(data.readInt(), data.readInt());
				break;
			case TRANSACTION_sendDtmf:
				sendDtmf(data.readInt(), data.readInt());
				break;
			case TRANSACTION_setSpeakerphoneOn:
				setSpeakerphoneOn(data.readInt() != 0);
				break;
			case TRANSACTION_setMicrophoneMute:
				setMicrophoneMute(data.readInt() != 0);
				break;
			case TRANSACTION_getCurrentCall:
				result = getCurrentCall();
				break;
			case TRANSACTION_getCurrentMediaState:
				result = getCurrentMediaState();
				break;
			}
			reply.writeNoException();
			if (code == TRANSACTION_getCurrentCall || code == TRANSACTION_getCurrentMediaState) {
				writeOptional(reply, result);
			}
			return true;
		}

		static void writeOptional(Parcel p, Parcelable value) {
			if (value == null) {
				p.writeInt(0);
			} else {
				p.writeInt(1);
				value.writeToParcel(p, 0);
			}
		}

		private static class Proxy implements ISipService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private static Parcel request() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/** Sends data (recycled here) and returns the checked reply, to be recycled by the caller. */
			private Parcel transact(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					remote.transact(code, data, reply, 0);
					reply.readException();
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
				return reply;
			}

			@Override
			public void showCallView(String number) throws RemoteException {
				Parcel data = request();
				data.writeString(number);
				transact(TRANSACTION_showCallView, data).recycle();
			}

			@Override
			public void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException {
				Parcel data = request();
				data.writeString(callee);
				data.writeInt(accountId);
				writeOptional(data, options);
				transact(TRANSACTION_makeCallWithOptions, data).recycle();
			}

			@Override
			public void hangup(int callId, int code) throws RemoteException {
				Parcel data = request();
				data.writeInt(callId);
				data.writeInt(code);
				transact(TRANSACTION_hangup, data).recycle();
			}

			@Override
			public void sendDtmf(int callId, int keyCode) throws RemoteException {
				Parcel data = request();
				data.writeInt(callId);
				data.writeInt(keyCode);
				transact(TRANSACTION_sendDtmf, data).recycle();
			}

			@Override
			public void setSpeakerphoneOn(boolean on) throws RemoteException {
				Parcel data = request();
				data.writeInt(on ? 1 : 0);
				transact(TRANSACTION_setSpeakerphoneOn, data).recycle();
			}

			@Override
			public void setMicrophoneMute(boolean on) throws RemoteException {
				Parcel data = request();
				data.writeInt(on ? 1 : 0);
				transact(TRANSACTION_setMicrophoneMute, data).recycle();
			}

			@Override
			public SipCallSession getCurrentCall() throws RemoteException {
				Parcel reply = transact(TRANSACTION_getCurrentCall, request());
				try {
					return reply.readInt() != 0 ? SipCallSession.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public MediaState getCurrentMediaState() throws RemoteException {
				Parcel reply = transact(TRANSACTION_getCurrentMediaState, request());
				try {
					return reply.readInt() != 0 ? MediaState.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}
		}
	}
}
