/*
 * Builds the three files of map 1 on disk and lets the MapProvider treat them as a finished
 * download: a SQLite POI database, a SQLite addon database and a small binary file. write() can
 * fill any folder. register() takes the maps folder from the MapProvider singleton and hands it
 * the catalogue entry for MAP_ID, so the app must already have that provider. The object ids are
 * bound into the rows as SQL parameters, so tests can open screens by MUSEUM, HOTEL and the other
 * ids and get the rows written here. The target folder must not already hold these databases,
 * because the CREATE TABLE statements carry no IF NOT EXISTS and would throw.
 */
package com.elbedor.android.citymaps2go;

import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.lib.maps.MapProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Map 1 of the catalogue, Vienna, as a finished download leaves it in the maps folder: its POI
 * database (a museum with a Wikipedia article, a restaurant on a street with a house number, a
 * hotel with booking data in the addon database) and its binary map. register() then records it
 * the way the download does.
 */
final class ViennaMap {

	/**
	 * register() looks the map up in the provider's catalogue by this id.
	 */
	static final int MAP_ID = 1;
	/**
	 * The north-west corner has the larger latitude and the smaller longitude (48.3230 > 48.1182,
	 * 16.1826 < 16.5775). The corners are stored in map_config as CORD1 and CORD2, in that order.
	 */
	static final double NW_LAT = 48.3230, NW_LON = 16.1826, SE_LAT = 48.1182, SE_LON = 16.5775;
	/**
	 * The centre lies inside the box: 48.1182 < 48.2084 < 48.3230 and 16.1826 < 16.3731 < 16.5775.
	 */
	static final double CENTER_LAT = 48.2084, CENTER_LON = 16.3731;
	/**
	 * These ids are written as MM_OBJECT_ID in mm_object and ULM_ADDRESSES and as elbedor_id in
	 * wikipedia. HOTEL is also the MM_OBJECT_ID and overlap_id of the addon row, so all of these
	 * tables join on the same numbers.
	 */
	static final long MUSEUM = 1001, RESTAURANT = 1002, HOTEL = 1003, STREET = 1004;

	private ViennaMap() {
	}

	/** Writes the map's files into the maps folder and registers it as downloaded. */
	static void register() throws Exception {
		MapProvider provider = MapProvider.getInstance();
		// The files are written before the provider is told, so they already exist when
		// onMapSetupSuccess runs.
		write(new File(provider.getLocalMapDirectoryPath()));
		provider.onMapSetupSuccess(provider.getAvailableMap(MAP_ID));
	}

	/** Writes the map's files (vienna.ulmdb, vienna.ulmdbAddon, vienna.ulmbin) into a folder. */
	static void write(File folder) throws Exception {
		writeDb(new File(folder, "vienna.ulmdb"));
		writeAddonDb(new File(folder, "vienna.ulmdbAddon"));
		// The binary file holds only six ASCII letters. Try-with-resources closes the stream even
		// if the write throws.
		try (FileOutputStream bin = new FileOutputStream(new File(folder, "vienna.ulmbin"))) {
			bin.write(new byte[] { 'U', 'L', 'M', 'B', 'I', 'N' });
		}
	}

	private static void writeDb(File file) {
		// A null cursor factory gives the default cursors; the file is created if it does not
		// exist yet.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE map_config (CORD1_LATITUDE DOUBLE, CORD1_LONGITUDE DOUBLE, CORD2_LATITUDE DOUBLE, "
				+ "CORD2_LONGITUDE DOUBLE, CENTER_LATITUDE DOUBLE, CENTER_LONGITUDE DOUBLE, MIN_ZOOM DOUBLE, MAX_ZOOM DOUBLE)");
		// The six placeholders take the corner and centre values in column order. The zoom range
		// 12 to 18 is written inline as MIN_ZOOM and MAX_ZOOM.
		db.execSQL("INSERT INTO map_config VALUES (?, ?, ?, ?, ?, ?, 12, 18)",
				new Object[] { NW_LAT, NW_LON, SE_LAT, SE_LON, CENTER_LAT, CENTER_LON });
		db.execSQL("CREATE TABLE mm_object (MM_OBJECT_ID INTEGER, OBJ_TYPE INTEGER, SEARCHTEXTNORM VARCHAR, LATITUDE DOUBLE, "
				+ "LONGITUDE DOUBLE, OBJECT_NAME VARCHAR, OBJECT_NAME_EN VARCHAR, OBJECT_NAME_DE VARCHAR, OBJECT_NAME_FR VARCHAR, "
				+ "OBJECT_NAME_ES VARCHAR, OBJECT_NAME_IT VARCHAR, BOUNDARY_ID INTEGER, ADDRSTREET VARCHAR, ADDRHOUSENO VARCHAR, "
				+ "OPENING_HOURS VARCHAR, WEBSITE VARCHAR, PHONE VARCHAR)");
		// The only placeholder is the object id. This row alone fills the English name, opening
		// hours, website and phone. Every row's BOUNDARY_ID of 1 points at the single row of
		// ulm_aggregated_boundaries.
		db.execSQL("INSERT INTO mm_object VALUES (?, 101, 'albertina', 48.2045, 16.3681, 'Albertina', 'Albertina', NULL, NULL, "
				+ "NULL, NULL, 1, 'Albertinaplatz', '1', 'Mo-Su 10:00-18:00', 'https://museum.example', '+43 1 000')", new Object[] { MUSEUM });
		// Apart from OBJECT_NAME, every name column of this row is NULL, so no language-specific
		// name is available for it.
		db.execSQL("INSERT INTO mm_object VALUES (?, 201, 'figlmueller', 48.2090, 16.3740, 'Figlmüller', NULL, NULL, NULL, NULL, "
				+ "NULL, 1, 'Wollzeile', '5', NULL, NULL, NULL)", new Object[] { RESTAURANT });
		db.execSQL("INSERT INTO mm_object VALUES (?, 1401, 'hotelsacher', 48.2039, 16.3699, 'Hotel Sacher', NULL, NULL, NULL, NULL, "
				+ "NULL, 1, 'Philharmoniker Straße', '4', NULL, NULL, NULL)", new Object[] { HOTEL });
		// The street row has no house number or street of its own. Its numbered address is kept in
		// ULM_ADDRESSES.
		db.execSQL("INSERT INTO mm_object VALUES (?, 3101, 'wollzeile', 48.2088, 16.3760, 'Wollzeile', NULL, NULL, NULL, NULL, "
				+ "NULL, 1, NULL, NULL, NULL, NULL, NULL)", new Object[] { STREET });
		db.execSQL("CREATE TABLE ULM_ADDRESSES (MM_OBJECT_ID INTEGER, ADDRHOUSENO VARCHAR, LATITUDE DOUBLE, LONGITUDE DOUBLE)");
		// House number 5 of the street lies next to the restaurant at Wollzeile 5: 48.2089/16.3745
		// against 48.2090/16.3740.
		db.execSQL("INSERT INTO ULM_ADDRESSES VALUES (?, '5', 48.2089, 16.3745)", new Object[] { STREET });
		db.execSQL("CREATE TABLE wikipedia (elbedor_id INTEGER, title_en VARCHAR, title_de VARCHAR, title_fr VARCHAR, "
				+ "title_es VARCHAR, title_it VARCHAR, abstract_en VARCHAR, abstract_de VARCHAR, abstract_fr VARCHAR, "
				+ "abstract_es VARCHAR, abstract_it VARCHAR, score DOUBLE)");
		// This article belongs to MUSEUM through elbedor_id and has English and German titles.
		// WikiScreenTest writes the matching Albertina.html into the English wiki folder.
		db.execSQL("INSERT INTO wikipedia VALUES (?, 'Albertina', 'Albertina', NULL, NULL, NULL, 'A museum of graphic art.', "
				+ "NULL, NULL, NULL, NULL, 6)", new Object[] { MUSEUM });
		db.execSQL("CREATE TABLE ulm_aggregated_boundaries (boundary_id INTEGER, boundary_1 VARCHAR, boundary_2 VARCHAR, "
				+ "boundary_3 VARCHAR, boundary_4 VARCHAR, boundary_5 VARCHAR, boundary_6 VARCHAR, boundary_7 VARCHAR, "
				+ "boundary_8 VARCHAR, boundary_9 VARCHAR, boundary_10 VARCHAR, boundary_11 VARCHAR, boundary_empty VARCHAR)");
		// Only the first three boundary levels are filled; all the others stay NULL.
		db.execSQL("INSERT INTO ulm_aggregated_boundaries VALUES (1, 'Austria', 'Vienna', 'Innere Stadt', NULL, NULL, NULL, "
				+ "NULL, NULL, NULL, NULL, NULL, NULL)");
		// Closing the database leaves no open handle on the file once write returns.
		db.close();
	}

	private static void writeAddonDb(File file) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE mm_object (MM_OBJECT_ID INTEGER, overlap_id INTEGER, OBJ_TYPE INTEGER, PRICE_MIN DOUBLE, "
				+ "PRICE_MAX DOUBLE, RATING DOUBLE, URL VARCHAR, IMAGE VARCHAR, CURRENCY VARCHAR, REVIEWS_NUMBER DOUBLE, "
				+ "REVIEWS_SCORE DOUBLE)");
		// Both placeholders take HOTEL, as MM_OBJECT_ID and as overlap_id. OBJ_TYPE 1401 repeats
		// the type of the hotel's row in the main database.
		db.execSQL("INSERT INTO mm_object VALUES (?, ?, 1401, 310, 780, 5, 'https://booking.example/sacher', NULL, 'EUR', 1520, 9.1)",
				new Object[] { HOTEL, HOTEL });
		db.close();
	}
}
