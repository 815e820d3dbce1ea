/*
 * Holds one process-wide handle to an SQLite file named hub.sqlite in the app's external files
 * directory, and builds the hub schema whenever that handle is opened. Model objects that
 * implement IULMHubPersistence read and write through persist and refresh, which hand them the
 * shared database. getInstance(Context) must run before any other call, or there is no instance
 * and no handle. resetAllTables clears stored hub data in place, while logout deletes the whole
 * file, starts a new empty one, then reinitialises the keys of UlmHubCommunicationModel.
 */
package com.elbedor.android.lib.hub.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.IULMHubPersistence;
import com.elbedor.android.lib.hub.model.ULMHubUser;
import com.elbedor.android.lib.hub.model.UlmHubCommunicationModel;

import java.io.File;

public class ULMHubPersistController {

	private Context context;
	/**
	 * Shared by every method here and by the models in persist and refresh; it is null only if the
	 * first open threw, or briefly inside logout.
	 */
	private SQLiteDatabase db;

	/**
	 * Created lazily by getInstance(Context); the context from that first call is kept and later
	 * contexts are ignored.
	 */
	private static ULMHubPersistController controller;

	private ULMHubPersistController(Context aContext) {
		context = aContext;
		// Failures while opening the file or building the schema are only logged, so the instance
		// still exists; because db is assigned before createDB runs, a failure inside the schema
		// statements leaves db open.
		try {
			checkDB();
		} catch (Exception e) {
			Logger.e("create hub DB", e);
		}
	}

	public static synchronized ULMHubPersistController getInstance(Context context) {
		if (controller == null) {
			controller = new ULMHubPersistController(context);
		}
		return controller;
	}

	/**
	 * Returns null until getInstance(Context) has run once, since it never creates the instance.
	 */
	public static synchronized ULMHubPersistController getInstance() {
		return controller;
	}

	String getFileName() {
		return context.getExternalFilesDir(null) + "/hub.sqlite";
	}

	void checkDB() {
		if (db == null) {
			db = SQLiteDatabase.openDatabase(getFileName(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
			createDB(db);
			db.execSQL("PRAGMA cache_size = 0;");
		}
	}

	public SQLiteDatabase getDB() {
		return db;
	}

	/**
	 * Keeps a single current key pair: old rows are deleted first, then the new row is stored with
	 * bound arguments and the current Unix time in seconds from strftime('%s','now').
	 */
	public void persistKeys(String accessToken, String installationUUID) {
		db.execSQL("delete from AccessKey");
		db.execSQL("insert into AccessKey(accessToken,installationUUID,timestamp) values(?,?,strftime('%s','now'))", new Object[] { accessToken, installationUUID });
	}

	/**
	 * Creates each hub table in turn; User gets its topScore column from a separate ALTER right
	 * after its CREATE, so that column ends up last in the table.
	 */
	void createDB(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE \"User\" (  \"user_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"user_hub_id\" INTEGER, \"name\" TEXT(255), \"about\" TEXT, \"location\" TEXT(255), \"website\" TEXT(255), \"email\" TEXT(255), \"authenticated\" INTEGER, \"standardPicture\" INTEGER Default 255, \"score\" REAL, \"phonenumber\" TEXT, \"gender\" INTEGER, \"lastSyncTime\" INTEGER, \"lastLoginMethod\" INTEGER Default 0, \"newsletter\" INTEGER Default 0,  \"followingCount\" INTEGER,  \"followersCount\" INTEGER,  \"ratingsCount\" INTEGER,  \"picture\" BLOB,  \"noOfDevices\" INTEGER Default 1,  \"self\" INTEGER,  \"temporary\" INTEGER Default 0,  \"persistState\" INTEGER NOT NULL Default 1,  \"lastUpdated\" INTEGER NOT NULL  ); ");
		db.execSQL("ALTER TABLE \"User\" ADD COLUMN  \"topScore\" INTEGER; ");
		db.execSQL(" CREATE TABLE \"AccessKey\" (  \"accessToken\" TEXT,  \"installationUUID\" TEXT,  \"timestamp\" INTEGER  ); ");
		db.execSQL(" CREATE TABLE \"EmailAddress\" ( \"e_user_id\" INTEGER PRIMARY KEY, \"email\" TEXT,  \"persistState\" INTEGER NOT NULL Default 1 );");
		db.execSQL(" CREATE TABLE \"Recommendation\" (  \"r_id\" INTEGER PRIMARY KEY AUTOINCREMENT,  \"hub_id\" INTEGER,  \"r_elbedor_id\" INTEGER,  \"mapobj_id\" INTEGER,  \"author_id\" INTEGER,  \"date\" INTEGER NOT NULL,  \"message\" TEXT,  \"rating\" REAL,  \"price\" REAL,  \"languageDetected\" TEXT,  \"directRecommendation\" INTEGER,  \"recommendationID\" INTEGER,  \"persistState\" INTEGER NOT NULL Default 1,  \"lastUpdated\" INTEGER NOT NULL  ); ");
		db.execSQL(" CREATE TABLE \"ReportAbuse\" ( \"ra_id\" INTEGER PRIMARY KEY, \"type\" INTEGER,  \"persistState\" INTEGER NOT NULL Default 1 );");
		db.execSQL(" CREATE TABLE \"FollowingUser\" (  \"followedUserID\" INTEGER PRIMARY KEY,  \"user_id\" INTEGER NOT NULL,  \"lastUpdated\" INTEGER NOT NULL,  \"persistState\" INTEGER NOT NULL Default 1  ); ");
		db.execSQL(" CREATE TABLE \"AdminMessage\" (  \"am_id\" INTEGER PRIMARY KEY AUTOINCREMENT,  \"sender\" TEXT,  \"message\" TEXT,  \"timestamp\" INTEGER  ); ");
		db.execSQL(" CREATE TABLE \"Feature\" (  \"f_id\" INTEGER PRIMARY KEY AUTOINCREMENT,  \"key\" TEXT NOT NULL,  \"numberValue\" INTEGER,  \"stringValue\" TEXT,  CONSTRAINT \"FeaturekeyUnique\" UNIQUE (\"key\") ); ");
		db.execSQL(" CREATE TABLE \"Annotation\" (  \"anno_id\" INTEGER PRIMARY KEY AUTOINCREMENT,  \"anno_mapobj_id\" INTEGER NOT NULL,  \"persistState\" INTEGER NOT NULL Default 1,  \"pinned\" INTEGER,  \"bookmarked\" INTEGER,  \"note\" TEXT,  \"pin_color\" INTEGER,  \"on_hub\" INTEGER,  \"lastUpdated\" INTEGER NOT NULL  ); ");
		db.execSQL(" CREATE TABLE \"DirectUser\" (  \"directUserID\" INTEGER,  \"directEmail\" TEXT,  \"rec_id\" INTEGER NOT NULL,  PRIMARY KEY (\"directUserID\", \"directEmail\", \"rec_id\" ) ,  CONSTRAINT \"DirectUser_Rec\" FOREIGN KEY (\"rec_id\") REFERENCES \"Recommendation\" (\"id\")  ); ");
		db.execSQL(" CREATE TABLE \"MapObject\" (  \"Elbedor_ID\" INTEGER,  \"Local_MapObj_ID\" INTEGER,  \"Hub_MapObj_ID\" INTEGER,  \"MapOBJ_TYPE\" INTEGER NOT NULL,  \"OVERLAP_ID\" INTEGER,  \"OBJECT_NAME\" TEXT,  \"OBJECT_NAME_EN\" TEXT,  \"OBJECT_NAME_DE\" TEXT,  \"OBJECT_NAME_FR\" TEXT,  \"OBJECT_NAME_ES\" TEXT,  \"OBJECT_NAME_IT\" TEXT,  \"OBJECT_NAME_SEARCH\" TEXT,  \"SEARCHTEXTNORM\" TEXT,  \"SEARCHTEXTNORM_EN\" TEXT,  \"SEARCHTEXTNORM_DE\" TEXT,  \"SEARCHTEXTNORM_FR\" TEXT,  \"SEARCHTEXTNORM_ES\" TEXT,  \"SEARCHTEXTNORM_IT\" TEXT,  \"OBJ_TYPE\" INTEGER,  \"LATITUDE\" REAL,  \"LONGITUDE\" REAL,  \"BOUNDARY_ID\" INTEGER,  \"TILE_IDS\" BLOB,  \"publish\" INTEGER,  \"osmExportDate\" REAL,  \"osmDeleted\" INTEGER,  \"osmChangeset\" TEXT,  \"privateDeleted\" INTEGER,  \"privateAuthor\" INTEGER,  \"privateUpdated\" INTEGER,  \"createdTimeStamp\" INTEGER,  \"wiki_score\" REAL,  \"wiki_avail_en\" INTEGER,  \"wiki_avail_de\" INTEGER,  \"wiki_avail_fr\" INTEGER,  \"wiki_avail_it\" INTEGER,  \"wiki_avail_es\" INTEGER,  \"locationDescription\" TEXT,  \"name\" TEXT,  \"locationDescription_EN\" TEXT,  \"name_en\" TEXT,  \"locationDescription_FR\" TEXT,  \"name_fr\" TEXT,  \"locationDescription_DE\" TEXT,  \"name_de\" TEXT,  \"locationDescription_IT\" TEXT,  \"name_it\" TEXT,  \"locationDescription_ES\" TEXT,  \"name_es\" TEXT,  \"locationDescriptionGlobal\" TEXT,  \"locationDescriptionGlobal_EN\" TEXT,  \"locationDescriptionGlobal_FR\" TEXT,  \"locationDescriptionGlobal_DE\" TEXT,  \"locationDescriptionGlobal_ES\" TEXT,  \"locationDescriptionGlobal_IT\" TEXT,  \"meta\" BLOB,  \"persistState\" INTEGER NOT NULL Default 1,  \"lastUpdated\" INTEGER NOT NULL,  PRIMARY KEY (\"Hub_MapObj_ID\", \"Local_MapObj_ID\")  ); ");
		db.execSQL(" CREATE TABLE \"Tag\" ( \"tag_id\" INTEGER, \"tagname\" TEXT NOT NULL, PRIMARY KEY (\"tag_id\") );");
		db.execSQL(" CREATE TABLE \"Annotation_tag\" (  \"Bookmark_id\" INTEGER,  \"Tag_id\" INTEGER,  PRIMARY KEY (\"Bookmark_id\", \"Tag_id\"), \tCONSTRAINT \"bookmark_tag_id\" FOREIGN KEY (\"Bookmark_id\") REFERENCES \"Bookmark\" (\"id\"), \tCONSTRAINT \"tag_id\" FOREIGN KEY (\"Tag_id\") REFERENCES \"Tag\" (\"id\")  );");
		db.execSQL(" CREATE TABLE \"Usage_user\" (  \"timestamp\" TEXT PRIMARY KEY  ); ");
		db.execSQL(" CREATE TABLE \"Hub_controller\" (  \"id\" INTEGER NOT NULL,  \"lastOnline\" INTEGER NOT NULL,  \"lastUpdated\" INTEGER NOT NULL,  PRIMARY KEY (\"id\")  );");
		db.execSQL(" CREATE TABLE \"RecommendUser\" (  \"rec_user_id\" INTEGER NOT NULL,  \"rec_user_map_id\" INTEGER NOT NULL,  \"score\" REAL NOT NULL,  \"lastUpdated\" INTEGER NOT NULL  );");
		db.execSQL(" CREATE TABLE \"TopUser\" (  \"top_user_id\" INTEGER NOT NULL,  \"top_map_id\" INTEGER NOT NULL,  \"score\" REAL NOT NULL,  \"lastUpdated\" INTEGER NOT NULL  );");
		db.execSQL(" CREATE TABLE \"Notification\" (  \"notif_id\" INTEGER PRIMARY KEY AUTOINCREMENT,  \"notif_hub_id\" INTEGER NOT NULL,  \"notif_type\" INTEGER NOT NULL,  \"notif_status\" INTEGER NOT NULL,  \"notif_message\" TEXT NOT NULL,  \"notif_mapobj_id\" INTEGER,  \"notif_text_id\" INTEGER,  \"notif_created\" INTEGER NOT NULL  );");
	}

	/**
	 * The model runs its own SQL on the shared handle, and the flag is passed through unchanged.
	 */
	void persist(IULMHubPersistence model, boolean dataComesFromHub) {
		model.persist(db, dataComesFromHub);
	}

	void refresh(IULMHubPersistence model) {
		model.refresh(db);
	}

	/**
	 * Empties the session and social tables; with deleteAnnotation the annotations, map objects
	 * and all users go too, otherwise the own user row is kept but blanked. Tag, Annotation_tag,
	 * EmailAddress, ReportAbuse, RecommendUser, TopUser and Notification are not touched here.
	 */
	void resetAllTables(boolean deleteAnnotation) {
		db.execSQL("delete from DirectUser;");
		db.execSQL("delete from Recommendation; ");
		db.execSQL("delete from FollowingUser;");
		db.execSQL("delete from AdminMessage;");
		// SQLite table names are case-insensitive, so this clears Feature.
		db.execSQL("delete from feature;");
		db.execSQL("delete from AccessKey;");
		db.execSQL("delete from Usage_user;");
		if (deleteAnnotation) {
			db.execSQL("delete from Annotation;");
			db.execSQL("Delete from MapObject;");
			// Also case-insensitive, so this clears the User table.
			db.execSQL("delete from user;");
			
		} else {
			// Keeps the row with self=1, so its local user_id survives, but resets the profile
			// fields to the column defaults from createDB and sets persistState to 0; noOfDevices
			// becomes 0 rather than its default of 1.
			db.execSQL("update user set user_hub_id=null, name=null, about=null, location=null, website=null, email=null,authenticated=0, standardPicture=255,phonenumber=null, gender=null,lastLoginMethod=0, newsletter=0,followingCount=0,followersCount=0, ratingsCount=0, picture=null, noOfDevices=0, persistState=0 where self=1;");
			// self has no default, so it is NULL for rows stored without it, and such rows are
			// deleted along with self=0.
			db.execSQL("delete from user where (self=0 or self is null);");
		}
		db.execSQL("delete from Hub_controller;");
	}

	/**
	 * The handle is closed before the file is deleted. db must then be set to null, or checkDB
	 * would keep the closed handle and skip reopening. The new file gets a fresh schema before the
	 * communication model reloads its keys.
	 */
	void logout() {
		db.close();
		File f = new File(getFileName());
		f.delete();
		db = null;
		checkDB();
		UlmHubCommunicationModel.getInstance().initKeys();
	}

	/**
	 * Returns null for a null id; otherwise builds a user with that hub id and lets refresh fill
	 * it from the database.
	 */
	ULMHubUser getUserForHubID(Long authorID) {
		ULMHubUser user = null;
		if (authorID != null) {
			user = new ULMHubUser(authorID);
			this.refresh(user);
		}
		return user;
	}

}
