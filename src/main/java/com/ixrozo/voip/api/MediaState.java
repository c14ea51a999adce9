/*
 * Holds two audio flags and travels as a Parcelable: in the ACTION_SIP_MEDIA_CHANGED broadcast and
 * as the result of getCurrentMediaState.
 */
package com.ixrozo.voip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio state of the ongoing call.
 */
public class MediaState implements Parcelable {

	public boolean isSpeakerphoneOn;
	public boolean isMicrophoneMute;

	public MediaState(boolean speakerphoneOn, boolean microphoneMute) {
		isSpeakerphoneOn = speakerphoneOn;
		isMicrophoneMute = microphoneMute;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each flag is written as 1 or 0, speaker first. Java evaluates constructor arguments left
		// to right, so the two reads in createFromParcel get the flags back in the same order.
		dest.writeInt(isSpeakerphoneOn ? 1 : 0);
		dest.writeInt(isMicrophoneMute ? 1 : 0);
	}

	public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
		public MediaState createFromParcel(Parcel in) {
			return new MediaState(in.readInt() != 0, in.readInt() != 0);
		}

		public MediaState[] newArray(int size) {
			return new MediaState[size];
		}
	};
}
