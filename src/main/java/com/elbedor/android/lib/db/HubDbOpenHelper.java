/*
 * Opens hub.sqlite at version 1. On creation it builds tables for usage events and their
 * attributes, labels, map objects, links between map objects and labels, and the table defined by
 * HubDescriptor.Feature.SQL_CREATE. The five tables written out here use CREATE TABLE IF NOT
 * EXISTS, so running them again leaves existing tables untouched. onUpgrade only logs the version
 * pair.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elbedor.android.lib.Logger;

public class HubDbOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "hub.sqlite";
    private static final int DB_VERSION = 1;

    private Context context;

    public HubDbOpenHelper(Context ctx) {

        super(ctx, DB_NAME, null, DB_VERSION);
        context = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The null check covers only this log line; the statements below call db directly.
        Logger.i("onCreate:  " + (db == null ? "null" : db.getPath()) + " version: " + (db == null ? "null" : db.getVersion()));
        // The tables are created in one transaction. It is committed only if every statement
        // runs.
        db.beginTransaction();
        try {
            // Each event row carries a uuid, and attribute rows refer back to it through the
            // eventUuid text rather than through _id.
            db.execSQL("CREATE TABLE IF NOT EXISTS userusageEvent ("
                    +"_id INTEGER PRIMARY KEY,"
                    +"uuid TEXT NOT NULL,"
                    +"eventName TEXT NOT NULL,"
                    +"eventTime INTEGER NOT NULL,"
                    +"appPackageName TEXT NOT NULL,"
                    +"appVersionCode INTEGER NOT NULL,"
                    +"createDate INTEGER NOT NULL,"
                    +"syncDate INTEGER NOT NULL"
                    +")");

            db.execSQL("CREATE TABLE IF NOT EXISTS userusageEventAttribute ("
                    +"_id INTEGER PRIMARY KEY,"
                    +"eventUuid TEXT NOT NULL," // nirgends FK constraint
                    +"attrName TEXT NOT NULL,"
                    +"attrValue TEXT NOT NULL,"
                    +"createDate INTEGER NOT NULL,"
                    +"syncDate INTEGER NOT NULL"
                    +")");

            // The label, mapObject and mapObjectLabel tables share the createDate, modifyDate,
            // deleted and syncDate columns, all NOT NULL, so every insert must supply them.
            db.execSQL("CREATE TABLE IF NOT EXISTS label ("
                    +"_id INTEGER PRIMARY KEY,"
                    +"hubId INTEGER,"
                    +"name TEXT NOT NULL,"
                    +"enabled INTEGER NOT NULL,"
                    +"createDate INTEGER NOT NULL,"
                    +"modifyDate INTEGER NOT NULL,"
                    +"deleted INTEGER NOT NULL,"
                    +"syncDate INTEGER NOT NULL"
                    +")");


            // hubId, name, the coordinates, the web data ids and saved have no NOT NULL constraint
            // and may be left NULL.
            db.execSQL("CREATE TABLE IF NOT EXISTS mapObject ("
                    +"_id INTEGER PRIMARY KEY,"
                    +"hubId INTEGER,"

                    +"name TEXT,"
                    +"latitude REAL,"
                    +"longitude REAL,"

                    // webdata column
                    +"poiId INTEGER,"
                    +"wikiId INTEGER,"
                    +"addressId INTEGER,"

                    +"saved INTEGER,"

                    // sync column
                    +"createDate INTEGER NOT NULL,"
                    +"modifyDate INTEGER NOT NULL,"
                    +"deleted INTEGER NOT NULL,"
                    +"syncDate INTEGER NOT NULL"
                    +")");

            // Each row links one mapObjectId to one labelId, and no uniqueness constraint stops
            // the same pair from appearing twice.
            db.execSQL("CREATE TABLE IF NOT EXISTS mapObjectLabel ("
                    +"_id INTEGER PRIMARY KEY,"
                    +"mapObjectId INTEGER NOT NULL," // nicht FKconstrained
                    +"labelId INTEGER NOT NULL,"
                    +"createDate INTEGER NOT NULL,"
                    +"modifyDate INTEGER NOT NULL,"
                    +"deleted INTEGER NOT NULL,"
                    +"syncDate INTEGER NOT NULL"
                    +")");

            db.execSQL(HubDescriptor.Feature.SQL_CREATE);
            db.setTransactionSuccessful();
        } catch(SQLException sqle) {
            Logger.e("SqlException while executeSqlScript: " + sqle.getMessage(), sqle);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema change is made for any pair of versions.
        Logger.i("onUpgrade: oldVersion: " + oldVersion + " newVersion: " + newVersion);

    }
}
