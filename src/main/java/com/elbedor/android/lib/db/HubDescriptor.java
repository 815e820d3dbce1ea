/*
 * Describes a content provider backed by a local SQLite database. For each of six tables it holds
 * the table name, the SQL that creates it, column names, URI paths and the integer token for each
 * path. All URIs share one authority, the running application's package name followed by ".hub",
 * so these values depend on the application that loads the class. The static UriMatcher is filled
 * once, when the class loads, with every path of every table. Callers match an incoming URI
 * against it and switch on the token to pick the table and to decide whether the last segment is a
 * row id.
 */
package com.elbedor.android.lib.db;

import android.content.UriMatcher;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;

public class HubDescriptor {

    /**
     * Built once, at class load. match() returns UriMatcher.NO_MATCH (-1) for any URI not
     * registered below, so a switch on its result falls to the default case for unknown paths.
     */
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Called while this class and each nested class initialize their static fields, so
     * CityMaps2GoApplication.get() must already return the running application by then. For
     * package <package> the authority is "<package>.hub". It has to equal the authority the
     * provider is registered under, or resolver calls built from these URIs will not reach it.
     */
    public static String getAuthority() {
        return CityMaps2GoApplication.get().getAppPackageName() + ".hub";
    }

    public static Uri getBaseUri() {
        return Uri.parse("content://" + HubDescriptor.getAuthority());
    }

    /**
     * Registers two or three paths per table. Tokens follow a hundreds-per-table scheme: x00 for
     * the whole table, x01 for a joined view and x10 for one row, so events use 100/110 and labels
     * 300/301/310. Every token must be unique across the matcher, because the provider tells
     * tables apart only by token.
     */
    private static UriMatcher buildUriMatcher() {

        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = HubDescriptor.getAuthority();

        {
            uriMatcher.addURI(authority, UserUsageEvent.PATH, UserUsageEvent.PATH_TOKEN);
            // In a pattern, # matches one segment made only of digits, so userusageEvents/15
            // yields token 110 while userusageEvents/abc or userusageEvents/-1 yields no match.
            uriMatcher.addURI(authority, UserUsageEvent.PATH_FOR_ID, UserUsageEvent.PATH_FOR_ID_TOKEN);
        }

        {
            uriMatcher.addURI(authority, UserUsageEventAttribute.PATH, UserUsageEventAttribute.PATH_TOKEN);
            uriMatcher.addURI(authority, UserUsageEventAttribute.PATH_FOR_ID, UserUsageEventAttribute.PATH_FOR_ID_TOKEN);
        }

        {
            uriMatcher.addURI(authority, Label.PATH, Label.PATH_TOKEN);
            // The joined path is its own top-level segment, not a child of labels, so
            // labelsJoinedMapObjects matches only token 301 and takes no id.
            uriMatcher.addURI(authority, Label.PATH_JOINED_MAPOBJECTS, Label.PATH_JOINED_MAPOBJECTS_TOKEN);
            uriMatcher.addURI(authority, Label.PATH_FOR_ID, Label.PATH_FOR_ID_TOKEN);
        }

        {
            uriMatcher.addURI(authority, MapObject.PATH, MapObject.PATH_TOKEN);
            uriMatcher.addURI(authority, MapObject.PATH_JOINED_LABELS, MapObject.PATH_JOINED_LABELS_TOKEN);
            uriMatcher.addURI(authority, MapObject.PATH_FOR_ID, MapObject.PATH_FOR_ID_TOKEN);
        }

        {
            uriMatcher.addURI(authority, MapObjectLabel.PATH, MapObjectLabel.PATH_TOKEN);
            uriMatcher.addURI(authority, MapObjectLabel.PATH_FOR_ID, MapObjectLabel.PATH_FOR_ID_TOKEN);
        }

        {
            uriMatcher.addURI(authority, Feature.PATH, Feature.PATH_TOKEN);
            uriMatcher.addURI(authority, Feature.PATH_FOR_ID, Feature.PATH_FOR_ID_TOKEN);
        }

        return uriMatcher;
    }

    /**
     * The user's features (ad removal, unlocks), one row per key, read through
     * HubDb.queryUserFeatures; like label and mapObject, its deleted column is a flag.
     */
    public static class Feature {
        public static final String NAME = "userFeature";
        public static final String PATH = "userFeatures";
        public static final String PATH_FOR_ID = "userFeatures/#";
        public static final int PATH_FOR_ID_TOKEN = 610;
        public static final int PATH_TOKEN = 600;
        /**
         * key carries no UNIQUE constraint, so SQLite does not stop two rows with the same key.
         * numberValue and stringValue are both nullable, so either or both may be null.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS userFeature (_id INTEGER PRIMARY KEY,key TEXT NOT NULL,numberValue INTEGER,stringValue TEXT,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
        public static final Uri CONTENT_URI = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).build();

        public static final Uri getContentUriForId(long dbId) {
            return HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).appendPath(String.valueOf(dbId)).build();
        }
    }

    /**
     * Link table that pairs one mapObject row with one label row through mapObjectId and labelId.
     * Neither column has a foreign key or UNIQUE constraint, so SQLite accepts dangling ids and
     * repeated pairs. The provider's join conditions let only rows with deleted=0 take part.
     */
    public static class MapObjectLabel {
        public static final String NAME = "mapObjectLabel";
        public static final String PATH = "mapObjectLabels";
        public static final String PATH_FOR_ID = "mapObjectLabels/#";
        public static final int PATH_FOR_ID_TOKEN = 510;
        public static final int PATH_TOKEN = 500;
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS mapObjectLabel (_id INTEGER PRIMARY KEY,mapObjectId INTEGER NOT NULL,labelId INTEGER NOT NULL,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
        /**
         * IF EXISTS makes the drop a no-op when the table was never created.
         */
        public static final String SQL_DROP = "DROP TABLE IF EXISTS mapObjectLabel";
        public static final Uri CONTENT_URI = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * MIME type for a set of rows, e.g.
         * vnd.android.cursor.dir/vnd.<package>.hub.mapObjectLabel. The item variant below differs
         * only in its cursor.item prefix.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + HubDescriptor.getAuthority() + "." + NAME;

        public static final Uri getContentUriForId(long dbId) {
            return HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).appendPath(String.valueOf(dbId)).build();
        }

        /**
         * The _FULL_QUALIFIED forms carry the table prefix for use in joins. There, mapObject,
         * label and this table each have _id and deleted columns, and a bare name would be
         * ambiguous to SQLite.
         */
        public static class Cols {
            public static final String CREATE_DATE = "createDate";
            public static final String DELETED = "deleted";
            public static final String DELETED_FULL_QUALIFIED = "mapObjectLabel.deleted";
            public static final String ID = "_id";
            public static final String ID_FULL_QUALIFIED = "mapObjectLabel._id";
            public static final String LABEL_ID = "labelId";
            public static final String MAPOBJECT_ID = "mapObjectId";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String SYNC_DATE = "syncDate";
        }
    }

    /**
     * A place on the map, with latitude and longitude stored as REAL and optional poiId, wikiId
     * and addressId as integers. Only the date and deleted columns are NOT NULL, so every other
     * column may hold null.
     */
    public static class MapObject {
        public static final String NAME = "mapObject";
        public static final String PATH = "mapObjects";
        public static final String PATH_FOR_ID = "mapObjects/#";
        public static final int PATH_FOR_ID_TOKEN = 410;
        public static final String PATH_JOINED_LABELS = "mapObjectsJoinedLabels";
        public static final int PATH_JOINED_LABELS_TOKEN = 401;
        public static final int PATH_TOKEN = 400;
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS mapObject (_id INTEGER PRIMARY KEY,hubId INTEGER,name TEXT,latitude REAL,longitude REAL,poiId INTEGER,wikiId INTEGER,addressId INTEGER,saved INTEGER,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS mapObject";
        public static final Uri CONTENT_URI = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * URI for map objects left-joined to their labels. Its path does not sit under mapObjects,
         * so it has no single-row form.
         */
        public static final Uri CONTENT_URI_JOINED_LABELS = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH_JOINED_LABELS).build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        /**
         * Names _id, hubId and name with the mapObject prefix and aliases them back to the bare
         * names. label shares those columns, so in the joined query an unqualified _id or name
         * would be ambiguous. The aliases keep cursor lookups such as getColumnIndex("_id")
         * working. The other columns exist only in mapObject and need no prefix. The date and
         * deleted columns are not projected.
         */
        public static final String[] PROJECTION_ALL = {"mapObject._id AS _id", "mapObject.hubId AS hubId",
                "mapObject.name AS name", "latitude", "longitude", "poiId", "wikiId", "addressId", "saved"};

        public static final Uri getContentUriForId(long dbId) {
            return HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).appendPath(String.valueOf(dbId)).build();
        }

        public static class Cols {
            public static final String ADDRESS_ID = "addressId";
            public static final String CREATE_DATE = "createDate";
            public static final String DELETED = "deleted";
            public static final String DELETED_FULL_QUALIFIED = "mapObject.deleted";
            public static final String HUB_ID = "hubId";
            public static final String HUB_ID_FULL_QUALIFIED = "mapObject.hubId";
            public static final String ID = "_id";
            public static final String ID_FULL_QUALIFIED = "mapObject._id";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String NAME = "name";
            public static final String NAME_FULL_QUALIFIED = "mapObject.name";
            public static final String POI_ID = "poiId";
            public static final String SAVED = "saved";
            public static final String SYNC_DATE = "syncDate";
            public static final String WIKI_ID = "wikiId";
        }
    }

    /**
     * A label with a NOT NULL name and an enabled flag. It is tied to map objects through
     * mapObjectLabel rows.
     */
    public static class Label {
        public static final String NAME = "label";
        public static final String PATH = "labels";
        public static final String PATH_FOR_ID = "labels/#";
        public static final int PATH_FOR_ID_TOKEN = 310;
        public static final String PATH_JOINED_MAPOBJECTS = "labelsJoinedMapObjects";
        public static final int PATH_JOINED_MAPOBJECTS_TOKEN = 301;
        public static final int PATH_TOKEN = 300;
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS label (_id INTEGER PRIMARY KEY,hubId INTEGER,name TEXT NOT NULL,enabled INTEGER NOT NULL,createDate INTEGER NOT NULL,modifyDate INTEGER NOT NULL,deleted INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS label";
        public static final Uri CONTENT_URI = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).build();
        /**
         * Matched as token 301. The provider answers it with labels left-joined through
         * mapObjectLabel to mapObject.
         */
        public static final Uri CONTENT_URI_JOINED_MAPOBJECTS = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH_JOINED_MAPOBJECTS).build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + HubDescriptor.getAuthority() + "." + NAME;

        public static final Uri getContentUriForId(long dbId) {
            return HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).appendPath(String.valueOf(dbId)).build();
        }

        /**
         * The qualified names here are what the join clauses use, e.g. label._id = labelId and
         * label.deleted=0.
         */
        public static class Cols {
            public static final String CREATE_DATE = "createDate";
            public static final String DELETED = "deleted";
            public static final String DELETED_FULL_QUALIFIED = "label.deleted";
            public static final String ENABLED = "enabled";
            public static final String HUB_ID = "hubId";
            public static final String HUB_ID_FULL_QUALIFIED = "label.hubId";
            public static final String ID = "_id";
            public static final String ID_FULL_QUALIFIED = "label._id";
            public static final String MODIFY_DATE = "modifyDate";
            public static final String NAME = "name";
            public static final String NAME_FULL_QUALIFIED = "label.name";
            public static final String SYNC_DATE = "syncDate";
        }
    }

    /**
     * Name/value pairs attached to a usage event. eventUuid holds the uuid text of a
     * userusageEvent row, not its _id. There is no FOREIGN KEY clause, so SQLite does not check
     * that the event exists. The table has no deleted or modifyDate column, and the provider
     * deletes its rows directly.
     */
    public static class UserUsageEventAttribute {
        public static final String NAME = "userusageEventAttribute";
        public static final String PATH = "userusageEventAttributes";
        public static final String PATH_FOR_ID = "userusageEventAttributes/#";
        public static final int PATH_FOR_ID_TOKEN = 210;
        public static final int PATH_TOKEN = 200;
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS userusageEventAttribute (_id INTEGER PRIMARY KEY,eventUuid TEXT NOT NULL,attrName TEXT NOT NULL,attrValue TEXT NOT NULL,createDate INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS userusageEventAttribute";
        public static final Uri CONTENT_URI = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        /**
         * Only _id is qualified and aliased. The rest are plain names, which resolve without a
         * prefix as long as the query reads this table alone.
         */
        public static final String[] PROJECTION_ALL = {"userusageEventAttribute._id AS _id", "eventUuid", "attrName",
                "attrValue", "createDate", "syncDate"};

        public static final Uri getContentUriForId(long dbId) {
            return HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).appendPath(String.valueOf(dbId)).build();
        }

        public static class Cols {
            public static final String ATTRIBUTE_NAME = "attrName";
            public static final String ATTRIBUTE_VALUE = "attrValue";
            public static final String CREATE_DATE = "createDate";
            public static final String FK_EVENT_UUID = "eventUuid";
            public static final String ID = "_id";
            public static final String ID_FULL_QUALIFIED = "userusageEventAttribute._id";
            public static final String SYNC_DATE = "syncDate";
        }
    }

    /**
     * A logged usage event: a text uuid that attribute rows refer to, the event name and time, and
     * package name and version code columns. Like the attribute table, it has no deleted flag.
     */
    public static class UserUsageEvent {
        public static final String NAME = "userusageEvent";
        public static final String PATH = "userusageEvents";
        public static final String PATH_FOR_ID = "userusageEvents/#";
        public static final int PATH_FOR_ID_TOKEN = 110;
        public static final int PATH_TOKEN = 100;
        /**
         * uuid has no UNIQUE constraint, so attributes looked up by eventUuid would match every
         * event row sharing that uuid.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS userusageEvent (_id INTEGER PRIMARY KEY,uuid TEXT NOT NULL,eventName TEXT NOT NULL,eventTime INTEGER NOT NULL,appPackageName TEXT NOT NULL,appVersionCode INTEGER NOT NULL,createDate INTEGER NOT NULL,syncDate INTEGER NOT NULL)";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS userusageEvent";
        public static final Uri CONTENT_URI = HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).build();
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + HubDescriptor.getAuthority() + "." + NAME;
        public static final String[] PROJECTION_ALL = {"userusageEvent._id AS _id", "uuid", "eventName", "eventTime",
                "appPackageName", "appVersionCode", "createDate", "syncDate"};

        public static final Uri getContentUriForId(long dbId) {
            return HubDescriptor.getBaseUri().buildUpon().appendPath(PATH).appendPath(String.valueOf(dbId)).build();
        }

        public static class Cols {
            public static final String APP_PACKAGE_NAME = "appPackageName";
            public static final String APP_VERSION_CODE = "appVersionCode";
            public static final String CREATE_DATE = "createDate";
            public static final String EVENT_NAME = "eventName";
            public static final String EVENT_TIME = "eventTime";
            public static final String ID = "_id";
            public static final String ID_FULL_QUALIFIED = "userusageEvent._id";
            public static final String SYNC_DATE = "syncDate";
            public static final String UUID = "uuid";
        }
    }

}
