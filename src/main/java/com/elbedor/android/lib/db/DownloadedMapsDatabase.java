package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.supertypes.NoLocalizedCollatorsSQLiteOpenHelper;
import com.elbedor.android.lib.maps.MapProvider;

import java.util.HashSet;

public class DownloadedMapsDatabase extends NoLocalizedCollatorsSQLiteOpenHelper {

	public static final String TABLE_MAPS = "MAPS";
    public static final String COL_GID = "_id";
    public static final String COL_ID = "MAP_ID";
    public static final String COL_NAME = "MAP_NAME";
    public static final String COL_FILENAME = "FILE_NAME";
    public static final String COL_DOWNLOADDATE = "DOWNLOAD_DATE";
    public static final String COL_VERSION = "VERSION";
    public static final String COL_ACTIVE = "ACTIVE";
    public static final String COL_LASTLAT = "LAST_LATITUDE"; 
    public static final String COL_LASTLONG = "LAST_LONGITUDE";
    public static final String COL_LASTZOOM = "LAST_ZOOM";
    public static final String COL_LASTAZIMUTH = "LAST_AZIMUTH";
    public static final String COL_LASTELEVATION = "LAST_ELEVATION";
    public static final String COL_COUNTRY = "COUNTRY";
    public static final String COL_STATE = "STATE";
    public static final String COL_COUNTRY_NAME_LOCALIZED = "COUNTRY_NAME_LOCALIZED";
    public static final String COL_STATE_NAME_LOCALIZED = "STATE_NAME_LOCALIZED";
    public static final String COL_MAP_NAME_LOCALIZED = "MAP_NAME_LOCALIZED";
    public static final String COL_COORD1_LAT = "COORD1_LATITUDE";
    public static final String COL_COORD1_LONG = "COORD1_LONGITUDE";
    public static final String COL_COORD2_LAT = "COORD2_LATITUDE";
    public static final String COL_COORD2_LONG = "COORD2_LONGITUDE"; 
    public static final String COL_MINZOOM = "MIN_ZOOM";
    public static final String COL_MAXZOOM = "MAX_ZOOM";
    public static final String COL_MAPDATE = "MAP_DATE";
    public static final String COL_NORMALIZED = "normalized";
	 
	/**
	 * Passed to the superclass constructor as the schema version of the database file.
	 */
	public static final int CURRENT_VERSION = 3;
	public static final Object[] CURRENT_MAPS_TABLE_SCHEMA = new Object[] {
			new Pair<String, String>(COL_GID, "NUMERIC"),
			new Pair<String, String>(COL_ID, "INTEGER"),
			new Pair<String, String>(COL_NAME, "VARCHAR"),
			new Pair<String, String>(COL_FILENAME, "VARCHAR"),
			new Pair<String, String>(COL_DOWNLOADDATE, "DATETIME"),
			new Pair<String, String>(COL_VERSION, "INTEGER"),
			new Pair<String, String>(COL_ACTIVE, "INTEGER"),			
			new Pair<String, String>(COL_LASTLAT, "DOUBLE"), 
			new Pair<String, String>(COL_LASTLONG, "DOUBLE"),
			new Pair<String, String>(COL_LASTZOOM, "DOUBLE"),
			new Pair<String, String>(COL_LASTAZIMUTH, "DOUBLE"),
			new Pair<String, String>(COL_LASTELEVATION, "DOUBLE"),
			new Pair<String, String>(COL_COUNTRY, "VARCHAR"),
			new Pair<String, String>(COL_STATE, "VARCHAR"),
			new Pair<String, String>(COL_COUNTRY_NAME_LOCALIZED, "VARCHAR"),			
			new Pair<String, String>(COL_STATE_NAME_LOCALIZED, "VARCHAR"),
			new Pair<String, String>(COL_MAP_NAME_LOCALIZED, "VARCHAR"),
			new Pair<String, String>(COL_COORD1_LAT, "DOUBLE"),
			new Pair<String, String>(COL_COORD1_LONG, "DOUBLE"),
			new Pair<String, String>(COL_COORD2_LAT, "DOUBLE"),
			new Pair<String, String>(COL_COORD2_LONG, "DOUBLE"), 
			new Pair<String, String>(COL_MINZOOM, "DOUBLE"),
			new Pair<String, String>(COL_MAXZOOM, "DOUBLE"),
			new Pair<String, String>(COL_MAPDATE, "DATETIME")						
			
	}; 

	public DownloadedMapsDatabase(Context context) {
		// The file location comes from MapProvider.getDownloadedMapsDbPath, and no cursor factory
		// is given.
		super(context, MapProvider.getDownloadedMapsDbPath(context), null, CURRENT_VERSION);		
				
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		// A new database goes through the same column-adding path as an upgrade, with 0 as the old
		// version.
		onUpgrade(db, 0, CURRENT_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d("DownloadedMapsDatabase.onUpgrade", "oldVersion " + oldVersion
				+ " newVersion " + newVersion);

		// adds every schema column that the existing table does not have yet
		HashSet<Pair<String,String>> columnsToAdd = new HashSet<Pair<String,String>>(); 
				
		// Copies the schema into a set so that columns already present can be removed by value;
		// Pair equality compares both elements.
		for (Object schemaEntry : CURRENT_MAPS_TABLE_SCHEMA ) {
			 @SuppressWarnings("unchecked")			 
			 Pair<String,String> schemaEntryTyped = (Pair<String,String>)schemaEntry;
			 
			 columnsToAdd.add(schemaEntryTyped);
		}
				
		// The result columns of table_info begin with cid, name and type, so indexes 1 and 2 below
		// are the column name and its declared type. A table that does not exist yields no rows,
		// which leaves every schema entry to be added.
		Cursor tableInfoCursor = db.rawQuery("PRAGMA table_info(MAPS);", null);
		for (boolean hasEntry = tableInfoCursor.moveToFirst(); hasEntry; hasEntry = tableInfoCursor.moveToNext()) {
			// Example: a stored LAST_ZOOM DOUBLE column removes the pair (LAST_ZOOM, DOUBLE). If
			// it were stored as REAL, the pair would stay and its ADD COLUMN would still be
			// attempted.
			columnsToAdd.remove(new Pair<String,String>(tableInfoCursor.getString(1), tableInfoCursor.getString(2)));			
		}
		
		// Closed before any ALTER TABLE runs.
		tableInfoCursor.close();
		
		// HashSet iteration has no fixed order, so columns are added in an order that need not
		// follow the schema array.
		for (Pair<String,String> columnToAdd : columnsToAdd) {
			Logger.d("DownloadedMapsDatabase.onUpgrade", "adding column " + columnToAdd.first + " " + columnToAdd.second);
			// Each column is tried on its own. A failure, such as a name that already exists with
			// another type, is logged, and the loop goes on with the remaining columns.
			try {
                db.execSQL("ALTER TABLE " + TABLE_MAPS + " ADD COLUMN " + columnToAdd.first + " " + columnToAdd.second);
			} catch (Exception e) {
                Logger.d("DownloadedMapsDatabase.onUpgrade", "error " + e);
			}
		}
		
	}

}
