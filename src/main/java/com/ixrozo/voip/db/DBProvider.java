/*
 * Serves the SIP account table through a ContentProvider. A UriMatcher sorts each Uri into the
 * account list, one account by id, or the status view, and query, insert and update each switch on
 * that code. The database opens lazily through DatabaseHelper, which creates the single table on
 * first use. The status view is not a table but a SELECT that works out status_code from the
 * active flag and the user name; SipProfileState reads its rows.
 */
package com.ixrozo.voip.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.ixrozo.voip.api.SipProfile;
import com.ixrozo.voip.api.SipProfileState;

/**
 * The SIP accounts (table accounts) and their registration status. An account counts as registered
 * (status 200) while it is active and has a user name.
 */
public class DBProvider extends ContentProvider {

	private static final String DATABASE_NAME = "com.ixrozo.voip.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Every column of the accounts table, in creation order, for callers that want whole rows;
	 * status_code is not among them.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = { SipProfile.FIELD_ID, SipProfile.FIELD_ACTIVE,
			SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_ACC_ID, SipProfile.FIELD_REG_URI, SipProfile.FIELD_PROXY,
			SipProfile.FIELD_REALM, SipProfile.FIELD_SCHEME, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATATYPE,
			SipProfile.FIELD_DATA, SipProfile.FIELD_TRANSPORT };

	/**
	 * The CASE yields 200 only when active is non-zero and the user name is non-empty: active 1
	 * with user name "100" gives 200, while active 0 or an empty user name gives 0. A NULL in
	 * either column makes the comparison NULL, so the ELSE branch gives 0 as well.
	 */
	private static final String STATUS_QUERY = "SELECT " + SipProfile.FIELD_ID + ", " + SipProfile.FIELD_ACTIVE
			+ ", " + SipProfile.FIELD_DISPLAY_NAME + ", " + SipProfile.FIELD_ACC_ID + ", CASE WHEN "
			+ SipProfile.FIELD_ACTIVE + " <> 0 AND " + SipProfile.FIELD_USERNAME + " <> '' THEN 200 ELSE 0 END AS "
			+ SipProfileState.STATUS_CODE + " FROM " + SipProfile.ACCOUNTS_TABLE_NAME;

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;
	private static final int ACCOUNTS_STATUS = 3;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME, ACCOUNTS);
		// The * wildcard matches any single path segment, so accounts/7 and accounts/-1 both reach
		// ACCOUNTS_ID; the segment is bound as a query argument, not parsed.
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_TABLE_NAME + "/*", ACCOUNTS_ID);
		URI_MATCHER.addURI(SipProfile.AUTHORITY, SipProfile.ACCOUNTS_STATUS_TABLE_NAME, ACCOUNTS_STATUS);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SipProfile.ACCOUNTS_TABLE_NAME + " ("
					+ SipProfile.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ SipProfile.FIELD_ACTIVE + " INTEGER, "
					+ SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
					+ SipProfile.FIELD_ACC_ID + " TEXT, "
					+ SipProfile.FIELD_REG_URI + " TEXT, "
					+ SipProfile.FIELD_PROXY + " TEXT, "
					+ SipProfile.FIELD_REALM + " TEXT, "
					+ SipProfile.FIELD_SCHEME + " TEXT, "
					+ SipProfile.FIELD_USERNAME + " TEXT, "
					+ SipProfile.FIELD_DATATYPE + " INTEGER, "
					+ SipProfile.FIELD_DATA + " TEXT, "
					+ SipProfile.FIELD_TRANSPORT + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database is not opened until the first query, insert
		// or update asks for it.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return db.query(SipProfile.ACCOUNTS_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
		case ACCOUNTS_ID:
			return db.query(SipProfile.ACCOUNTS_TABLE_NAME, projection, SipProfile.FIELD_ID + "=?", idArgs(uri),
					null, null, sortOrder);
		case ACCOUNTS_STATUS:
			// The status view always runs its fixed SELECT; the caller's projection, selection,
			// arguments and sort order are not applied.
			return db.rawQuery(STATUS_QUERY, null);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (URI_MATCHER.match(uri) != ACCOUNTS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long id = helper.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
		// SQLiteDatabase.insert reports failure as -1, which becomes a null Uri; otherwise the new
		// row id is appended to the account id base, so row 5 gives that base with /5 added.
		if (id < 0) {
			return null;
		}
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates are accepted only for one account addressed by id, and the caller's selection
		// and arguments are replaced by that id.
		if (URI_MATCHER.match(uri) != ACCOUNTS_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return helper.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values, SipProfile.FIELD_ID + "=?",
				idArgs(uri));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The id of accounts/ID as a selection argument (-1, INVALID_ID, matches no row). */
	private static String[] idArgs(Uri uri) {
		// getLastPathSegment returns the segment the wildcard matched, for example "7" for
		// accounts/7.
		return new String[] { uri.getLastPathSegment() };
	}
}
