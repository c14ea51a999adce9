/*
 * Holds one call's id, state code and remote contact. The service puts it into the call-changed
 * broadcast as a Parcelable. SipCallActivity compares ids to follow one call and compares states
 * to detect changes.
 */
package com.ixrozo.voip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SIP call as reported by the SIP service.
 */
public class SipCallSession implements Parcelable {

	/**
	 * Marks no call; hangup and sendDtmf treat it as the ongoing call.
	 */
	public static final int INVALID_CALL_ID = -1;

	/** Invite session states. */
	public static final class InvState {
		/**
		 * Plain int codes compared with ==; SipCallActivity finishes on DISCONNECTED.
		 */
		public static final int NULL = 0;
		public static final int CALLING = 1;
		public static final int INCOMING = 2;
		public static final int EARLY = 3;
		public static final int CONNECTING = 4;
		public static final int CONFIRMED = 5;
		public static final int DISCONNECTED = 6;

		private InvState() {
		}
	}

	private int callId;
	private int callState;
	private String remoteContact;

	public SipCallSession(int callId, int callState, String remoteContact) {
		this.callId = callId;
		this.callState = callState;
		this.remoteContact = remoteContact;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them, so a change to one must be matched
	 * in the other. A null remoteContact survives the round trip.
	 */
	private SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		remoteContact = in.readString();
	}

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	/** The remote party, e.g. {@code <sip:0123456@host>}. */
	public String getRemoteContact() {
		return remoteContact;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeString(remoteContact);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
