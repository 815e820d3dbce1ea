/*
 * Creates the hub store's schema in hubdata.sqlite at version 1, for HubContentProvider. Each
 * synced table ends with SYNC_COLUMNS, and places and tags carry one name column per language in
 * NAMES. The per-user tables userplaces, userplaceattributes and usermessages reuse the _id of
 * their place or message, which is the column the provider's joins match on.
 */
package com.elbedor.android.lib.hub.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The tables of HubContract, in their own file beside db.HubDbOpenHelper's hub.sqlite. */
class HubDatabase extends SQLiteOpenHelper {

	/**
	 * deleted defaults to 0, so a row inserted without it is live; the entity queries keep only
	 * deleted=0.
	 */
	private static final String SYNC_COLUMNS = "createDate INTEGER NOT NULL, modifyDate INTEGER NOT NULL, "
			+ "syncDate INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0";
	/**
	 * HubContract.Tags.getLocalizedNameClause reads name_<lang>, so it works only for the
	 * languages that have a column here.
	 */
	private static final String NAMES = "name_en TEXT, name_de TEXT, name_fr TEXT, name_es TEXT, name_it TEXT";

	HubDatabase(Context context) {
		super(context, "hubdata.sqlite", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id INTEGER PRIMARY KEY aliases the rowid, so an insert without _id gets the next free
		// id.
		db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY, hubId INTEGER, name TEXT, email TEXT, "
				+ "authenticationStatus TEXT, picUrlPreview TEXT, emailUser INTEGER NOT NULL DEFAULT 0, "
				+ "facebookUser INTEGER NOT NULL DEFAULT 0, " + SYNC_COLUMNS + ")");
		db.execSQL("CREATE TABLE places (_id INTEGER PRIMARY KEY, uniqueId INTEGER, hubId INTEGER, type TEXT NOT NULL, "
				+ "name TEXT, " + NAMES + ", latitude REAL NOT NULL, longitude REAL NOT NULL, locationDescription TEXT, "
				+ "locationDescriptionGlobal TEXT, offlineCategoryId INTEGER NOT NULL, onlineCategoryIds TEXT, messageId INTEGER, "
				+ SYNC_COLUMNS + ")");
		db.execSQL("CREATE TABLE userplaces (_id INTEGER PRIMARY KEY, visited INTEGER NOT NULL DEFAULT 0, " + SYNC_COLUMNS + ")");
		db.execSQL("CREATE TABLE userplaceattributes (_id INTEGER PRIMARY KEY, note TEXT, createDate INTEGER NOT NULL, "
				+ "modifyDate INTEGER NOT NULL, syncDate INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE lists (_id INTEGER PRIMARY KEY, hubId INTEGER, name TEXT NOT NULL, type TEXT NOT NULL, "
				+ "icon TEXT NOT NULL, color INTEGER NOT NULL, boundaryId INTEGER, boundaryIdDirty INTEGER NOT NULL, "
				+ SYNC_COLUMNS + ")");
		db.execSQL("CREATE TABLE listplaces (_id INTEGER PRIMARY KEY, hubId INTEGER, listId INTEGER NOT NULL, "
				+ "placeId INTEGER NOT NULL, " + SYNC_COLUMNS + ")");
		db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY, hubId INTEGER, type TEXT NOT NULL, " + NAMES + ", "
				+ "imageId INTEGER, mapId INTEGER, " + SYNC_COLUMNS + ")");
		// tagId refers to tags._id, and the tags/usertags join matches only rows with deleted=0.
		db.execSQL("CREATE TABLE usertags (_id INTEGER PRIMARY KEY, tagId INTEGER NOT NULL, " + SYNC_COLUMNS + ")");
		db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, hubId INTEGER, type TEXT, title TEXT, subTitle TEXT, "
				+ "title_en TEXT, url TEXT, bgImageUrl TEXT, uniqueIds TEXT, tagIds TEXT, " + SYNC_COLUMNS + ")");
		// seenOn stays NULL until the message is seen; HubMessage counts such messages as unseen.
		db.execSQL("CREATE TABLE usermessages (_id INTEGER PRIMARY KEY, seenOn INTEGER, liked INTEGER NOT NULL DEFAULT 0, "
				+ "deliveryTrigger TEXT, " + SYNC_COLUMNS + ")");
		// key is UNIQUE, so a second row for the same key fails the insert, and the provider's
		// insertOrThrow raises it as an exception.
		db.execSQL("CREATE TABLE userproperties (_id INTEGER PRIMARY KEY, key TEXT NOT NULL UNIQUE, stringValue TEXT, "
				+ "numberValue INTEGER, " + SYNC_COLUMNS + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
