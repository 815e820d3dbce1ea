/*
 * Column names for the two local SQLite tables, grouped by table, which LocalDataProvider uses in
 * its projections, where clauses and ContentValues. Several names, such as bookmarked, pinned,
 * latitude and longitude, are the same string in both groups.
 */
package com.elbedor.android.lib.db;

public interface LocalDataContract {

    interface UserPin {
        public static final String USERPIN_MM_OBJECT_ID = "MM_OBJECT_ID";
        public static final String USERPIN_BOOKMARKED = "bookmarked";
        public static final String USERPIN_PINNED = "pinned";
        public static final String USERPIN_LATITUDE = "latitude";
        public static final String USERPIN_LONGITUDE = "longitude";
        public static final String USERPIN_OBJECT_NAME = "object_name";
        /**
         * Not part of the default user-pin projection; the provider fills it on insert from the
         * normalized object name.
         */
        public static final String USERPIN_SEARCHTEXTNORM = "searchtextnorm";
    }

    interface StoredEntry {
        public static final String STOREDENTRY_BOOKMARKED = "bookmarked";
        public static final String STOREDENTRY_ELBEDOR_ID = "elbedor_id";
        public static final String STOREDENTRY_MAPID = "mapid";
        public static final String STOREDENTRY_LATITUDE = "latitude";
        public static final String STOREDENTRY_LONGITUDE = "longitude";
        public static final String STOREDENTRY_PINNED = "pinned";
        /**
         * The address-id constant names the ulmobjecttype column; the provider reads and writes it
         * as the stored entry's address id.
         */
        public static final String STOREDENTRY_ADDRESS_ID = "ulmobjecttype";
    }
}
