// Stand-in for the device's call log provider (authority "call_log"), which Robolectric lacks. Registered by
// the host side with Robolectric.setupContentProvider(CallLogStubProvider.class, "call_log"); not in the
// app's manifest. content://call_log/calls is an in-memory SQLite table calls (_id, number, date, duration,
// type, new, name); selections go to SQLite as given. Changes are announced on CallLog.Calls.CONTENT_URI,
// posted on the main looper (at most one pending), as observers on a device hear of them later on another
// thread.
package com.ixrozo.stub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog.Calls;

public class CallLogStubProvider extends DeviceProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Only these seven columns exist; any other CallLog.Calls column, such as
				// Calls.CACHED_NUMBER_TYPE, fails here though the device's table has it.
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER, type INTEGER, new INTEGER, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static void check(Uri uri) {
		// Only the whole table is served; calls/<id>, which the device provider accepts for one
		// row, throws here.
		if (!"/calls".equals(uri.getPath()))
			throw new IllegalArgumentException("Unsupported uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		return helper.getReadableDatabase().query("calls", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		long id = helper.getWritableDatabase().insertOrThrow("calls", null, values);
		changed(Calls.CONTENT_URI);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		check(uri);
		int n = helper.getWritableDatabase().delete("calls", selection, selectionArgs);
		if (n > 0)
			changed(Calls.CONTENT_URI);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		check(uri);
		int n = helper.getWritableDatabase().update("calls", values, selection, selectionArgs);
		if (n > 0)
			changed(Calls.CONTENT_URI);
		return n;
	}
}
