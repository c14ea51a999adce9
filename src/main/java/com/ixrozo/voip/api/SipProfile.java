/*
 * Moves a SIP account between public fields and the columns of the accounts table behind the
 * content URIs. The Cursor constructor reads only the columns present in the projection and leaves
 * the others at their defaults. getDbContentValues produces the values for insert and update.
 * getProfileFromDbId queries one row by id and always closes the cursor. The proxy list is stored
 * as one pipe-joined string and split again when read.
 */
package com.ixrozo.voip.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account as stored by DBProvider.
 */
public class SipProfile {

	public static final String AUTHORITY = "com.ixrozo.voip.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	public static final String ACCOUNTS_STATUS_TABLE_NAME = "accounts_status";

	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");
	public static final Uri ACCOUNT_STATUS_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_STATUS_TABLE_NAME);

	/**
	 * Id of an account that is unsaved or not found; it is also the default value of the id field.
	 */
	public static final long INVALID_ID = -1;

	public static final String FIELD_ID = "id";
	public static final String FIELD_ACTIVE = "active";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_TRANSPORT = "transport";

	/**
	 * Together with CRED_DATA_PLAIN_PASSWD, describes digest credentials whose data field holds
	 * the password as plain text.
	 */
	public static final String CRED_SCHEME_DIGEST = "Digest";
	public static final int CRED_DATA_PLAIN_PASSWD = 0;

	/**
	 * Joined as-is when writing; when reading, split treats the separator as a regular expression,
	 * hence the backslash escape there.
	 */
	private static final String PROXIES_SEPARATOR = "|";

	public long id = INVALID_ID;
	/**
	 * Defaults like this one stay in place for columns left out of the projection.
	 */
	public boolean active = true;
	public String display_name;
	public String acc_id;
	public String reg_uri;
	public String[] proxies;
	public String realm;
	public String scheme;
	public String username;
	public int datatype;
	public String data;
	public int transport;

	public SipProfile() {
	}

	public SipProfile(Cursor c) {
		int i;
		// getColumnIndex returns -1 for a column not in the projection, so that field keeps its
		// default.
		if ((i = c.getColumnIndex(FIELD_ID)) >= 0) id = c.getLong(i);
		if ((i = c.getColumnIndex(FIELD_ACTIVE)) >= 0) active = c.getInt(i) != 0;
		if ((i = c.getColumnIndex(FIELD_DISPLAY_NAME)) >= 0) display_name = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_ACC_ID)) >= 0) acc_id = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_REG_URI)) >= 0) reg_uri = c.getString(i);
		// A NULL column leaves proxies null; "a|b" becomes {"a","b"}, and TextUtils.split returns
		// an empty array for an empty string.
		if ((i = c.getColumnIndex(FIELD_PROXY)) >= 0 && !c.isNull(i)) {
			proxies = TextUtils.split(c.getString(i), "\\" + PROXIES_SEPARATOR);
		}
		if ((i = c.getColumnIndex(FIELD_REALM)) >= 0) realm = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_SCHEME)) >= 0) scheme = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_USERNAME)) >= 0) username = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_DATATYPE)) >= 0) datatype = c.getInt(i);
		if ((i = c.getColumnIndex(FIELD_DATA)) >= 0) data = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_TRANSPORT)) >= 0) transport = c.getInt(i);
	}

	/**
	 * The account with this database id; a profile with id == INVALID_ID when there is none.
	 */
	public static SipProfile getProfileFromDbId(Context ctx, long profileId, String[] projection) {
		SipProfile profile = new SipProfile();
		// No query is run for INVALID_ID. A null cursor or a missing row also returns the default
		// profile, whose id is INVALID_ID.
		if (profileId != INVALID_ID) {
			Cursor c = ctx.getContentResolver().query(
					ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, profileId), projection, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						profile = new SipProfile(c);
					}
				} finally {
					// Closed in finally so the cursor is released even if the constructor throws.
					c.close();
				}
			}
		}
		return profile;
	}

	/** All fields but the id, for insert and update. */
	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		// Stored from a boolean and read back by the Cursor constructor as getInt != 0.
		cv.put(FIELD_ACTIVE, active);
		cv.put(FIELD_DISPLAY_NAME, display_name);
		cv.put(FIELD_ACC_ID, acc_id);
		cv.put(FIELD_REG_URI, reg_uri);
		// Null proxies are stored as NULL, which the Cursor constructor reads back as null;
		// otherwise the entries are joined with "|".
		cv.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		cv.put(FIELD_REALM, realm);
		cv.put(FIELD_SCHEME, scheme);
		cv.put(FIELD_USERNAME, username);
		cv.put(FIELD_DATATYPE, datatype);
		cv.put(FIELD_DATA, data);
		cv.put(FIELD_TRANSPORT, transport);
		return cv;
	}
}
