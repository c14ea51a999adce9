// Stand-in for the device's contacts provider (authority "com.android.contacts"), which Robolectric lacks.
// Registered by the host side with Robolectric.setupContentProvider(ContactsStubProvider.class,
// "com.android.contacts"); not in the app's manifest. Backed by an in-memory SQLite database:
//   contacts/      table contacts (_id, display_name, sort_key, photo_id)
//   data/          table data (_id, contact_id, mimetype, data1, data2, data15); queries see each row joined
//                  with its contact's display_name, sort_key and photo_id
//   data/phones    query only: the data rows of mimetype Phone.CONTENT_ITEM_TYPE, joined the same way
// "COLLATE LOCALIZED" in a sort order is read as "COLLATE NOCASE". Changes are announced on
// Contacts.CONTENT_VCARD_URI, posted on the main looper (at most one pending), as observers on a device hear
// of them later on another thread.
package com.ixrozo.stub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsStubProvider extends DeviceProvider {
	private static final int CONTACTS = 1, DATA = 2, PHONES = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Only these three paths resolve; contacts/<id>, data/<id> and the other paths the device
		// provider serves throw IllegalArgumentException in table().
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
	}
	private static final String[] SCHEMA = {
			"CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, sort_key TEXT, photo_id INTEGER)",
			"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data15 BLOB)",
			"CREATE VIEW view_data AS SELECT data._id AS _id, contact_id, mimetype, data1, data2, data15, display_name, sort_key, photo_id"
					+ " FROM data JOIN contacts ON contacts._id = data.contact_id",
			"CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" };

	private SQLiteOpenHelper helper;

	/** Adds a contact with one mobile number per entry of numbers; returns the contact id. */
	public static long addContact(Context context, String name, String sortKey, String... numbers) {
		ContentValues cv = new ContentValues();
		cv.put(Contacts.DISPLAY_NAME, name);
		cv.put("sort_key", sortKey);
		long id = ContentUris.parseId(context.getContentResolver().insert(Contacts.CONTENT_URI, cv));
		for (String number : numbers) {
			cv = new ContentValues();
			cv.put(Data.CONTACT_ID, id);
			cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			cv.put(Phone.NUMBER, number);
			cv.put(Phone.TYPE, Phone.TYPE_MOBILE);
			context.getContentResolver().insert(Data.CONTENT_URI, cv);
		}
		return id;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA)
					db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri, boolean write) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return "contacts";
		case DATA:
			return write ? "data" : "view_data";
		case PHONES:
			if (!write)
				return "view_phones";
		}
		throw new IllegalArgumentException("Unsupported uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (sortOrder != null)
			sortOrder = sortOrder.replaceAll("(?i)COLLATE\\s+LOCALIZED", "COLLATE NOCASE");
		return helper.getReadableDatabase().query(table(uri, false), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows go straight into contacts and data, with data tied by contact_id; the device
		// provider rejects inserts on Contacts.CONTENT_URI and ties data rows to a raw_contact_id
		// instead.
		long id = helper.getWritableDatabase().insertOrThrow(table(uri, true), null, values);
		changed(Contacts.CONTENT_VCARD_URI);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().delete(table(uri, true), selection, selectionArgs);
		if (n > 0)
			changed(Contacts.CONTENT_VCARD_URI);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = helper.getWritableDatabase().update(table(uri, true), values, selection, selectionArgs);
		if (n > 0)
			changed(Contacts.CONTENT_VCARD_URI);
		return n;
	}
}
