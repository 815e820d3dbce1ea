package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.maps.MapProvider;

/**
 * The user's own places: the bookmarked or pinned POIs of the maps (ULMStoredEntry, one row per
 * POI and address) and the pins set on the map (ULMUserPin).
 */
public class LocalDataDatabase extends SQLiteOpenHelper {

	/**
	 * onUpgrade does nothing, so raising VERSION leaves existing tables as they are.
	 */
	private static final int VERSION = 1;

	public LocalDataDatabase(Context context) {
		super(context, MapProvider.getLocalDbPath(context), null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An entry is unique per elbedor_id and ulmobjecttype, so one id may appear once for each
		// type.
		db.execSQL("CREATE TABLE IF NOT EXISTS ULMStoredEntry (elbedor_id INTEGER, ulmobjectid INTEGER, mapid INTEGER, "
				+ "bookmarked INTEGER, pinned INTEGER, latitude DOUBLE, longitude DOUBLE, ulmobjecttype INTEGER, name VARCHAR, "
				+ "UNIQUE (elbedor_id, ulmobjecttype))");
		db.execSQL("CREATE TABLE IF NOT EXISTS ULMUserPin (MM_OBJECT_ID INTEGER PRIMARY KEY, bookmarked INTEGER, pinned INTEGER, "
				+ "latitude DOUBLE, longitude DOUBLE, object_name VARCHAR, searchtextnorm VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
