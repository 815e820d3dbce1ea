/*
 * Keeps one SQLite table of downloaded maps, keyed by MAP_ID. It is exposed through a content
 * provider that ignores the URI argument, so each query, insert and delete acts on the whole
 * table. Every insert and delete notifies the single content URI that query cursors watch.
 */
package com.elbedor.android.lib.maps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;

/**
 * The registry of the maps that MapManager downloads (one row a map, by MAP_ID), as a content
 * provider: DownloadedMap.persist writes a row (replacing the one before), MapManager reads and
 * deletes them.
 */
public class DownloadedMapsRegistry extends ContentProvider {

	public static final String TABLE = "DOWNLOADED_MAPS";
	public static final String MAP_ID = "MAP_ID";
	public static final String NAME = "NAME";
	public static final String COUNTRY_NAME = "COUNTRY_NAME";
	public static final String STATUS = "STATUS";
	public static final String WIKI = "WIKI";
	public static final String DIRECTORY = "DIRECTORY";

	private SQLiteOpenHelper helper;

	public static Uri getContentUri() {
		// The URI is rebuilt from the application id on each call; its path is always maps.
		return Uri.parse("content://" + ElbedorBuildConfig.getApplicationId() + ".downloadedmaps/maps");
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the file is opened and the table created on the first
		// read or write.
		helper = new SQLiteOpenHelper(getContext(), "downloadedmaps.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// MAP_ID is an INTEGER PRIMARY KEY, so the map id is the row id and a second row
				// for the same map conflicts.
				db.execSQL("CREATE TABLE " + TABLE + " (" + MAP_ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT, "
						+ COUNTRY_NAME + " TEXT, " + STATUS + " TEXT, " + WIKI + " INTEGER, " + DIRECTORY + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri argument is not used; the selection, its arguments and the sort order go
		// straight to the table.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor watches the same URI that insert and delete notify, so it is told after every
		// write.
		cursor.setNotificationUri(getContext().getContentResolver(), getContentUri());
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE turns a write for an existing MAP_ID into a replacement. For example,
		// persisting map 7 twice leaves one row 7 holding the later values.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(getContentUri(), null);
		// The returned URI is the content URI plus the MAP_ID from the values, e.g. maps/7.
		return Uri.withAppendedPath(getContentUri(), values.getAsString(MAP_ID));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row. Observers are notified even when nothing was
		// deleted.
		int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(getContentUri(), null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates change nothing and report zero rows; rows change only through insert's replace.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
