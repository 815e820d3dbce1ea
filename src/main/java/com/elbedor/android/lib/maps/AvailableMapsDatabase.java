package com.elbedor.android.lib.maps;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.db.supertypes.NoLocalizedCollatorsSQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

/**
 * The map catalogue behind AvailableMapsProvider: the catalogue file that the app ships in its
 * assets (lib/), copied into the app's files when it is not there yet. It is only read.
 */
public class AvailableMapsDatabase extends NoLocalizedCollatorsSQLiteOpenHelper {

	private final Context context;
	private final File file;

	public AvailableMapsDatabase(Context context) {
		// Version 1, with empty onCreate and onUpgrade, so the helper creates no tables. They come
		// only from the copied file.
		super(context, MapProvider.getAvailableMapsDbPath(context), null, 1);
		this.context = context;
		this.file = new File(MapProvider.getAvailableMapsDbPath(context));
	}

	/**
	 * Copies the shipped catalogue first when the file holds none (when it is missing, or when the
	 * older catalogue provider opened it before anything was copied).
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		// The check looks for the MAPS table rather than for the file, because opening creates an
		// empty database file when none exists.
		if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", new String[] { "MAPS" }) == 0) {
			// The database is closed before the copy, so the file is not replaced while it is
			// open.
			close();
			try {
				FileHelper.copyAssetsFile("lib/", file.getName(), file.getParent() + "/", context);
			} catch (IOException e) {
				// A failed copy is only logged. The reopened database still lacks MAPS, so the
				// next call tries the copy again.
				Logger.e("AvailableMapsDatabase.getReadableDatabase", e);
			}
			db = super.getReadableDatabase();
		}
		return db;
	}

	/** Closes the catalogue and drops its copy, so the next read starts from the shipped one. */
	public synchronized void reset() {
		close();
		// The next getReadableDatabase copies the shipped catalogue again.
		file.delete();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * These SQL pieces refer to MAPS.MAP_ID, so they only work inside a query whose FROM holds
	 * MAPS.
	 */
	static class SubSelects {
		/** The localized name of the first country that a map (of the outer query) lies in. */
		static final String SELECT_PRIMARY_COUNTRY_NAME_LOCALIZED_FOR_LIST = "(SELECT "
				+ AvailableMapsContract.Countries.getLocalizedNameClause() + " FROM MAPS_COUNTRIES INNER JOIN COUNTRIES"
				+ " ON MAPS_COUNTRIES.COUNTRY_ID = COUNTRIES.COUNTRY_ID WHERE MAPS_COUNTRIES.MAP_ID = MAPS.MAP_ID LIMIT 1)";
	}
}
