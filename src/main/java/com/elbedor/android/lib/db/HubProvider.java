/*
 * Serves the tables described by HubDescriptor through Android's ContentProvider interface, on a
 * database obtained from HubDbOpenHelper. Each entry point matches the URI to a token with
 * HubDescriptor.URI_MATCHER. It then switches on that token to pick the table and, for single-row
 * paths, takes the row id from the last segment. query builds left joins for the two joined paths
 * and registers each returned cursor for change notification. The write methods notify the
 * resolver when at least one row changed, which is how those cursors learn to reload. Supported
 * paths differ per method, and unsupported ones give null, -1 or an exception depending on the
 * method.
 */
package com.elbedor.android.lib.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.elbedor.android.lib.Logger;

import java.util.Arrays;

public class HubProvider extends ContentProvider {

    /**
     * Created in onCreate. Every other method asks it for the database on each call instead of
     * keeping a SQLiteDatabase field.
     */
    private HubDbOpenHelper dbOpenHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here. The database itself is requested from it inside each
        // query or write method.
        dbOpenHelper = new HubDbOpenHelper(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {

        final String returnType;

        int uriType = HubDescriptor.URI_MATCHER.match(uri);

        switch (uriType) {
            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN:
                returnType = HubDescriptor.UserUsageEvent.CONTENT_TYPE_ITEM;
                break;
            case HubDescriptor.UserUsageEvent.PATH_TOKEN:
                returnType = HubDescriptor.UserUsageEvent.CONTENT_TYPE_DIR;
                break;
            case HubDescriptor.UserUsageEventAttribute.PATH_FOR_ID_TOKEN:
                returnType = HubDescriptor.UserUsageEventAttribute.CONTENT_TYPE_ITEM;
                break;
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN:
                returnType = HubDescriptor.UserUsageEventAttribute.CONTENT_TYPE_DIR;
                break;
            case HubDescriptor.Label.PATH_FOR_ID_TOKEN:
                returnType = HubDescriptor.Label.CONTENT_TYPE_ITEM;
                break;
            case HubDescriptor.Label.PATH_TOKEN:
                returnType = HubDescriptor.Label.CONTENT_TYPE_DIR;
                break;
            case HubDescriptor.Label.PATH_JOINED_MAPOBJECTS_TOKEN:
                returnType = HubDescriptor.Label.CONTENT_TYPE_DIR;
                break;
            case HubDescriptor.MapObject.PATH_FOR_ID_TOKEN:
                returnType = HubDescriptor.MapObject.CONTENT_TYPE_ITEM;
                break;
            case HubDescriptor.MapObject.PATH_TOKEN:
                returnType = HubDescriptor.MapObject.CONTENT_TYPE_DIR;
                break;
            case HubDescriptor.MapObject.PATH_JOINED_LABELS_TOKEN:
                returnType = HubDescriptor.MapObject.CONTENT_TYPE_DIR;
                break;
            case HubDescriptor.MapObjectLabel.PATH_FOR_ID_TOKEN:
                returnType = HubDescriptor.MapObjectLabel.CONTENT_TYPE_ITEM;
                break;
            case HubDescriptor.MapObjectLabel.PATH_TOKEN:
                returnType = HubDescriptor.MapObjectLabel.CONTENT_TYPE_DIR;
                break;

            default:
                throw new UnsupportedOperationException("URI " + uri + " is not supported.");
        }

        return returnType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        int uriType = HubDescriptor.URI_MATCHER.match(uri);


        switch (uriType) {

            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN:
                queryBuilder.setTables(HubDescriptor.UserUsageEvent.NAME);
                queryBuilder.appendWhere(HubDescriptor.UserUsageEvent.Cols.ID + "=" + uri.getLastPathSegment());
                break;
            case HubDescriptor.UserUsageEvent.PATH_TOKEN:
                queryBuilder.setTables(HubDescriptor.UserUsageEvent.NAME);
                break;

            case HubDescriptor.UserUsageEventAttribute.PATH_FOR_ID_TOKEN:
                queryBuilder.setTables(HubDescriptor.UserUsageEventAttribute.NAME);
                queryBuilder.appendWhere(HubDescriptor.UserUsageEventAttribute.Cols.ID + "=" + uri.getLastPathSegment());
                break;
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN:
                queryBuilder.setTables(HubDescriptor.UserUsageEventAttribute.NAME);
                break;

            case HubDescriptor.MapObjectLabel.PATH_FOR_ID_TOKEN:
                queryBuilder.setTables(HubDescriptor.MapObjectLabel.NAME);
                queryBuilder.appendWhere(HubDescriptor.MapObjectLabel.Cols.ID + "=" + uri.getLastPathSegment());
                break;
            case HubDescriptor.MapObjectLabel.PATH_TOKEN:
                queryBuilder.setTables(HubDescriptor.MapObjectLabel.NAME);
                break;

            case HubDescriptor.Label.PATH_TOKEN:
                queryBuilder.setTables(HubDescriptor.Label.NAME);
                break;
            case HubDescriptor.Label.PATH_JOINED_MAPOBJECTS_TOKEN: {
                // Starting from label, the first join adds live link rows and the second adds
                // their live map objects. The deleted=0 tests sit in the ON clauses, not in a
                // WHERE. A label with no live links therefore still comes back once, with null
                // mapObject columns. labelId and mapObjectId can stay bare because only
                // mapObjectLabel has them.
                final String leftOuterJoinMapObjectLabel = " LEFT OUTER JOIN " + HubDescriptor.MapObjectLabel.NAME
                        + " ON " + HubDescriptor.MapObjectLabel.Cols.LABEL_ID + " = " + HubDescriptor.Label.Cols.ID_FULL_QUALIFIED
                        + " AND " + HubDescriptor.MapObjectLabel.Cols.DELETED_FULL_QUALIFIED + "=0";

                final String leftOuterJoinMapObject = " LEFT OUTER JOIN " + HubDescriptor.MapObject.NAME
                        + " ON " + HubDescriptor.MapObject.Cols.ID_FULL_QUALIFIED + " = " + HubDescriptor.MapObjectLabel.Cols.MAPOBJECT_ID
                        + " AND " + HubDescriptor.MapObject.Cols.DELETED_FULL_QUALIFIED + "=0";

                queryBuilder.setTables(HubDescriptor.Label.NAME + leftOuterJoinMapObjectLabel + leftOuterJoinMapObject);
                // A label linked to two map objects yields two joined rows. If the projection asks
                // only for label columns, those rows are identical and DISTINCT returns one.
                queryBuilder.setDistinct(true);
                break;
            }
            case HubDescriptor.Label.PATH_FOR_ID_TOKEN:
                queryBuilder.setTables(HubDescriptor.Label.NAME);
                queryBuilder.appendWhere(HubDescriptor.Label.Cols.ID + "=" + uri.getLastPathSegment());
                break;

            case HubDescriptor.MapObject.PATH_TOKEN:
                queryBuilder.setTables(HubDescriptor.MapObject.NAME);
                break;
            case HubDescriptor.MapObject.PATH_JOINED_LABELS_TOKEN: {
                // Mirror of the label join, starting from mapObject. Every map object appears,
                // with label columns filled once per live linked label and null when it has none.
                final String leftOuterJoinMapObjectLabel = " LEFT OUTER JOIN " + HubDescriptor.MapObjectLabel.NAME
                        + " ON " + HubDescriptor.MapObjectLabel.Cols.MAPOBJECT_ID + " = " + HubDescriptor.MapObject.Cols.ID_FULL_QUALIFIED
                        + " AND " + HubDescriptor.MapObjectLabel.Cols.DELETED_FULL_QUALIFIED + "=0";
                final String leftOuterJoinLabel = " LEFT OUTER JOIN " + HubDescriptor.Label.NAME
                        + " ON " + HubDescriptor.Label.Cols.ID_FULL_QUALIFIED + " = " + HubDescriptor.MapObjectLabel.Cols.LABEL_ID
                        + " AND " + HubDescriptor.Label.Cols.DELETED_FULL_QUALIFIED + "=0";

                queryBuilder.setTables(HubDescriptor.MapObject.NAME + leftOuterJoinMapObjectLabel + leftOuterJoinLabel);
                // DISTINCT again collapses rows that become identical when the projection omits
                // label columns.
                queryBuilder.setDistinct(true);
                break;
            }
            case HubDescriptor.MapObject.PATH_FOR_ID_TOKEN:
                queryBuilder.setTables(HubDescriptor.MapObject.NAME);
                queryBuilder.appendWhere(HubDescriptor.MapObject.Cols.ID + "=" + uri.getLastPathSegment());
                break;
            // Only the whole userFeatures table is readable here. A userFeatures/<id> URI falls to
            // the default case and gets a null cursor.
            case HubDescriptor.Feature.PATH_TOKEN:
                queryBuilder.setTables(HubDescriptor.Feature.NAME);
                break;

            default:
                // A null builder marks an unsupported URI, and the caller then receives a null
                // cursor instead of an exception.
                queryBuilder = null;
        }

        Cursor cursor = null;
        if (queryBuilder != null) {
            Logger.i("HubProvider.query()", "projection: " + Arrays.toString(projection) + " selection: " + selection + " uri: " + uri.toString());
            // No GROUP BY or HAVING is applied, and sortOrder passes through unchanged. A null
            // projection selects every column of every joined table.
            cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // The cursor hears notifyChange calls on this URI or on URIs beneath it. The write
            // methods notify the table or row URI they were given. A cursor from a joined path
            // such as labelsJoinedMapObjects shares neither of those URIs, so those notifications
            // do not reach it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();

        int rowsInserted = 0;

        final String tablename;

        switch (uriType) {
            case HubDescriptor.UserUsageEvent.PATH_TOKEN:
                tablename = HubDescriptor.UserUsageEvent.NAME;
                break;
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN:
                tablename = HubDescriptor.UserUsageEventAttribute.NAME;
                break;
            case HubDescriptor.Label.PATH_TOKEN:
                tablename = HubDescriptor.Label.NAME;
                break;
            case HubDescriptor.MapObject.PATH_TOKEN:
                tablename = HubDescriptor.MapObject.NAME;
                break;
            case HubDescriptor.MapObjectLabel.PATH_TOKEN:
                tablename = HubDescriptor.MapObjectLabel.NAME;
                break;
            default:
                return -1;
        }

        // all rows are inserted in a single transaction
        sqlDB.beginTransaction();

        try {
            for (ContentValues cv : values) {
                // insertOrThrow raises SQLException when a row fails, e.g. a NOT NULL column
                // missing from cv. The loop then stops and endTransaction runs without
                // setTransactionSuccessful. Every row already inserted in this call is rolled
                // back, and the exception reaches the caller with no notification.
                sqlDB.insertOrThrow(tablename, null, cv);
                rowsInserted++;
            }
            sqlDB.setTransactionSuccessful();
        } finally {
            sqlDB.endTransaction();
        }

        // An empty values array commits an empty transaction and returns 0 without notifying.
        if (rowsInserted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            Logger.i("HubProvider.bulkInsert()", "rowsInserted: " + rowsInserted + " uri: " + uri.toString());
        }

        return rowsInserted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();

        long id;
        switch (uriType) {
            case HubDescriptor.UserUsageEvent.PATH_TOKEN:
                id = sqlDB.insert(HubDescriptor.UserUsageEvent.NAME, null, values);
                break;
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN:
                id = sqlDB.insert(HubDescriptor.UserUsageEventAttribute.NAME, null, values);
                break;
            case HubDescriptor.Label.PATH_TOKEN:
                id = sqlDB.insert(HubDescriptor.Label.NAME, null, values);
                break;
            case HubDescriptor.MapObject.PATH_TOKEN:
                id = sqlDB.insert(HubDescriptor.MapObject.NAME, null, values);
                break;
            case HubDescriptor.MapObjectLabel.PATH_TOKEN:
                id = sqlDB.insert(HubDescriptor.MapObjectLabel.NAME, null, values);
                break;
            case HubDescriptor.Feature.PATH_TOKEN:
                id = sqlDB.insert(HubDescriptor.Feature.NAME, null, values);
                break;
            default:
                return null;
        }

        Uri newUri = ContentUris.withAppendedId(uri, id);

        if (id > 0) {
            // Cursors registered on the collection URI hear this too, because setNotificationUri
            // registers them for descendant URIs.
            getContext().getContentResolver().notifyChange(newUri, null);
            Logger.i("HubProvider.insert()", "new id: " + id + " uri: " + uri.toString() + " values: " + values.toString());
        }

        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();

        final String tablename;
        // An empty string means no id, which is what TextUtils.isEmpty tests for below.
        String id = "";

        switch (uriType) {
            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN:
                // Each row-id case only records the id and then falls through, with no break, into
                // the matching collection case that sets tablename. Adding a break here would
                // leave the final tablename unassigned and stop the code compiling.
                id = uri.getLastPathSegment();
            case HubDescriptor.UserUsageEvent.PATH_TOKEN:
                tablename = HubDescriptor.UserUsageEvent.NAME;
                break;
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN:
                tablename = HubDescriptor.UserUsageEventAttribute.NAME;
                break;
            case HubDescriptor.MapObjectLabel.PATH_FOR_ID_TOKEN:
                id = uri.getLastPathSegment();
            case HubDescriptor.MapObjectLabel.PATH_TOKEN:
                tablename = HubDescriptor.MapObjectLabel.NAME;
                break;
            case HubDescriptor.Label.PATH_FOR_ID_TOKEN:
                id = uri.getLastPathSegment();
            case HubDescriptor.Label.PATH_TOKEN:
                tablename = HubDescriptor.Label.NAME;
                break;
            case HubDescriptor.MapObject.PATH_FOR_ID_TOKEN:
                id = uri.getLastPathSegment();
            case HubDescriptor.MapObject.PATH_TOKEN:
                tablename = HubDescriptor.MapObject.NAME;
                break;
            case HubDescriptor.Feature.PATH_FOR_ID_TOKEN:
                id = uri.getLastPathSegment();
            case HubDescriptor.Feature.PATH_TOKEN:
                tablename = HubDescriptor.Feature.NAME;
                break;
            default:
                return -1;
        }

        // With an id, the where clause becomes "_id=<id>", and " and (<selection>)" is appended when
        // a selection is given. For example, id 7 with selection "saved=1" gives "_id=7 and
        // (saved=1)". Without an id, the caller's selection is used as is. A null selection then
        // affects every row.
        int rowsUpdated = sqlDB.update(tablename,
                values,
                !TextUtils.isEmpty(id) ? "_id=" + id + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")") : selection,
                selectionArgs);

        // Notifies the URI exactly as given, so an update through labels/4 reaches cursors on
        // labels/4 and on labels. SQLite returns a count of 0 when the where clause matches
        // nothing, and then nothing is announced.
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            Logger.i("HubProvider.update()", "rowsUpdated: " + rowsUpdated + " uri: " + uri.toString() + " values: " + values.toString());
        }

        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = HubDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbOpenHelper.getWritableDatabase();

        final String tablename;
        String id = "";

        switch (uriType) {
            // Same fall-through as in update: the id case stores the id, then shares the table
            // assignment with the collection case.
            case HubDescriptor.UserUsageEvent.PATH_FOR_ID_TOKEN:
                id = uri.getLastPathSegment();
            case HubDescriptor.UserUsageEvent.PATH_TOKEN:
                tablename = HubDescriptor.UserUsageEvent.NAME;
                break;
            case HubDescriptor.UserUsageEventAttribute.PATH_FOR_ID_TOKEN:
                id = uri.getLastPathSegment();
            case HubDescriptor.UserUsageEventAttribute.PATH_TOKEN:
                tablename = HubDescriptor.UserUsageEventAttribute.NAME;
                break;
            default:
                return -1;
        }

        // The where clause is built the same way as in update. For example, userusageEvents/9 with
        // no selection deletes with "_id=9", and userusageEvents with a null selection deletes
        // every event row.
        int rowsDeleted = sqlDB.delete(tablename,
                !TextUtils.isEmpty(id) ? "_id=" + id + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")") : selection,
                selectionArgs);

        // Only a non-zero count triggers a notification and a log line.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            Logger.i("HubProvider.delete()", "rowsDeleted: " + rowsDeleted + " uri: " + uri.toString());
        }

        return rowsDeleted;
    }
}
