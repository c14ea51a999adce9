/*
 * Wraps one row of the provider's status query: the constructor copies the id, the active flag and
 * the computed status code from the cursor's current row, and isValidForCall combines the last
 * two.
 */
package com.ixrozo.voip.api;

import android.database.Cursor;

/**
 * Registration status of one account: a row of SipProfile.ACCOUNT_STATUS_URI.
 */
public class SipProfileState {

	/** Status column: the SIP registration code, 200 when registered. */
	public static final String STATUS_CODE = "status_code";

	private long databaseId;
	private boolean active;
	private int statusCode;

	/**
	 * The cursor must already sit on a row that has all three columns, as DBProvider's status
	 * query does; the full account projection has no status_code column.
	 */
	public SipProfileState(Cursor c) {
		databaseId = c.getLong(c.getColumnIndex(SipProfile.FIELD_ID));
		active = c.getInt(c.getColumnIndex(SipProfile.FIELD_ACTIVE)) != 0;
		statusCode = c.getInt(c.getColumnIndex(STATUS_CODE));
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public boolean isActive() {
		return active;
	}

	/** Active and registered. */
	public boolean isValidForCall() {
		// Active with a user name gives status 200 and so true; active with an empty user name
		// gives 0 and so false.
		return active && statusCode == 200;
	}
}
