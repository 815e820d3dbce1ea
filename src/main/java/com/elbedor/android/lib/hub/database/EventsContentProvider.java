/*
 * Stores tracking events in one events table of its own hubevents.sqlite file and serves them
 * through the ContentResolver. Rows are inserted, read and deleted, but updates are refused. Every
 * URI maps to the same table, so only selection and selectionArgs pick the rows.
 */
package com.elbedor.android.lib.hub.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/** The provider of EventsContract: one table of events in hubevents.sqlite. */
public class EventsContentProvider extends ContentProvider {

	private SQLiteOpenHelper database;

	@Override
	public boolean onCreate() {
		// Schema version 1. The helper opens the file on the first getReadableDatabase or
		// getWritableDatabase call, not here.
		database = new SQLiteOpenHelper(getContext(), "hubevents.sqlite", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, time INTEGER NOT NULL, attributes TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri is not parsed, so any path reads the events table.
		return database.getReadableDatabase().query("events", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insertOrThrow throws on a failed insert, such as a missing name or time, which are NOT
		// NULL, instead of returning -1. The result is the given URI with the new row id appended.
		return ContentUris.withAppendedId(uri, database.getWritableDatabase().insertOrThrow("events", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return database.getWritableDatabase().delete("events", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("events are not changed: " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
