/*
 * Opens the downloadable-maps SQLite database at the path that MapProvider gives for the context,
 * and publishes the table and column names that the provider builds its SQL from. onCreate and
 * onUpgrade are empty, so the helper never creates or migrates tables. The schema and rows must
 * already be in the file at that path.
 */
package com.elbedor.android.lib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.elbedor.android.lib.db.supertypes.NoLocalizedCollatorsSQLiteOpenHelper;
import com.elbedor.android.lib.maps.MapProvider;

public class AvailableMapsDatabase extends NoLocalizedCollatorsSQLiteOpenHelper {
    public static final String TABLE_MAPS = "MAPS";
    public static final String TABLE_CONTINENTS = "CONTINENTS";
    public static final String TABLE_COUNTRIES = "COUNTRIES";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_STATES = "states";
    public static final String TABLE_ADDRESSFORMAT = "addressformat";


    public static final String COL_CONTINENT_ID = "CONTINENT_ID";
    public static final String COL_CONTINENT_NAME_LOCALIZED = "continent_name_localized";

    public static final String COL_COUNTRY_ID = "COUNTRY_ID";
    public static final String COL_COUNTRY_NAME_LOCALIZED = "country_name_localized";
    public static final String COL_COUNTRY_NAME = "country_name";
    public static final String COL_COUNTRY_ISOCODE = "ISO_CODE";

    public static final String COL_MAPTYPE_ID = "maptype_id";
    public static final String COL_MAP_DATE = "MAP_DATE";
    public static final String COL_MAPTYPE_NAME_LOCALIZED = "maptype_name_localized";

    public static final String COL_STATE_ID = "state_id";
    public static final String COL_STATE_NAME_LOCALIZED = "state_name_localized";

    /**
     * Resolves to "_id", the key column that Android cursor adapters look for. The provider
     * aliases ROWID or category_id to this name for tables that lack such a column.
     */
    public static final String COL_GID = BaseColumns._ID;
    public static final String COL_ID = "MAP_ID";
    public static final String COL_NAME = "NAME_EN";
    public static final String COL_NAME_LOCALIZED = "map_name_localized";
    public static final String COL_R_FILE_NAME = "R_FILE_NAME";
    public static final String COL_R_FILE_SIZE = "R_FILE_SIZE";
    /**
     * The prefix is joined to the device language code in upper case to pick a per-language
     * column, so language "de" reads WIKI_FILE_SIZE_DE. WIKI_ARTICLE_ is used the same way.
     */
    public static final String COL_WIKI_SIZE_PREFIX = "WIKI_FILE_SIZE_";
    public static final String COL_WIKI_SIZE_LOCALIZED = "wiki_size_localized";
    public static final String COL_WIKI_COUNT_PREFIX = "WIKI_ARTICLE_";
    public static final String COL_WIKI_COUNT_LOCALIZED = "wiki_count_localized";

    public static final String COL_COUNTRY = "COUNTRY";
    public static final String COL_DISPLAY_ORDER = "DISPLAY_ORDER";
    public static final String COL_UPDATED_TO_MAP_ID = "UPDATED_TO_MAP_ID";
    public static final String COL_R_VERSION = "R_VERSION";
    public static final String COL_ADDRESSPOSITION = "addressposition";
    public static final String COL_ADDRESSFORMAT = "addressformat";


    public AvailableMapsDatabase(Context context) {
        // A null cursor factory gives the default cursors. Version 1 is what SQLiteOpenHelper
        // compares against the file's user version, so any other number would route through the
        // empty onUpgrade.
        super(context, MapProvider.getAvailableMapsDbPath(context), null, 1);
    }

    /**
     * Runs only when the file has no user version yet; it adds no tables and leaves the file as it
     * is.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int
            newVersion) {
    }
}
