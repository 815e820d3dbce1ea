/*
 * Serves the available-maps database read-only through a content provider. query turns a matched
 * URI into SQL over the maps, states, categories, countries, continents and address-format tables.
 * Names are localized by splicing the device language into column names and falling back to the
 * English column with ifnull. The static builders produce the URIs that the matcher recognizes.
 * initializeUriMatcher must run before the first query, because the static matcher starts empty
 * and any unmatched URI throws. onCreate opens one AvailableMapsDatabase, and every later query
 * reads through it; insert, update, delete and getType return 0 or null.
 */
package com.elbedor.android.lib.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class AvailableMapsProvider extends ContentProvider {
    /**
     * Starts with no routes. Only initializeUriMatcher fills it, because the authority is known
     * only at runtime from the application's package name.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String BASE_PATH = "availableMaps";

    public static final int MAPCONTINENTS = 100;
    /**
     * Match codes returned by sURIMatcher and switched on in query. MAPCOUNTRIES serves two
     * different paths.
     */
    public static final int AVAILABLEMAPS = 200;
    public static final int AVAILABLEMAP_ID = 210;
    public static final int MAPCOUNTRIES = 300;
    public static final int MAPCOUNTRIES_ID_STATES = 310;
    private static final int MAPCOUNTRIES_ID_MAPTYPES = 311;
    public static final int ADDRESSFORMAT = 312;
    public static final int SEARCHSUGGESTION = 400;

    /**
     * Query-parameter names that are shared between the URI builders and the filters read back in
     * query.
     */
    private static final String QUERY_STATE_ID = "state";
    private static final String QUERY_COUNTRY_ID = "country";
    private static final String QUERY_CONTINENT_ID = "continent";
    private static final String QUERY_MAPTYPE_ID = "maptype";

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/availableMap";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/availableMap";

    /**
     * The authority is the package name returned by the application object plus
     * ".AvailableMapsProvider", so it changes with the package that hosts this code.
     */
    public static String getAuthority(){
        return CityMaps2GoApplication.get().getAppPackageName() + ".AvailableMapsProvider";
    }

    public static Uri getContentUri() {
        return Uri.parse("content://" + getAuthority() + "/" + BASE_PATH);
    }

    public static Uri getContentUriContinents() {
        return Uri.parse("content://" + getAuthority()  + "/" + BASE_PATH + "/continents");
    }

    public static Uri getContentUriCountries() {
        return Uri.parse("content://" + getAuthority() + "/" + BASE_PATH + "/countries");
    }

    public static Uri buildCountryListUri(String continentId) {
        return getContentUriContinents().buildUpon().appendEncodedPath(continentId).appendPath("countries").build();
    }

    public static Uri buildStateListUri(String countryId) {
        return getContentUriCountries().buildUpon().appendEncodedPath(countryId).appendPath("states").build();
    }

    public static Uri buildMapTypeUri(String countryId) {
        return getContentUriCountries().buildUpon().appendEncodedPath(countryId).appendPath("maptypes").build();
    }

    public static Uri buildMapTypeUri(String countryId, String stateId) {
        return getContentUriCountries().buildUpon().appendEncodedPath(countryId).appendPath("maptypes").appendQueryParameter(QUERY_STATE_ID, stateId).build();
    }

    public static Uri buildAddressFormatUri(String countryId) {
        return getContentUriCountries().buildUpon().appendEncodedPath(countryId).appendPath("addressformat").build();
    }

    /**
     * Each null argument is left out. buildMapsUri(null, "DE", null, null) gives
     * .../availableMaps?country=DE, which matches AVAILABLEMAPS and filters on m.COUNTRY only.
     */
    public static Uri buildMapsUri(String continentId, String countryId, String stateId, String mapTypeId) {
        Uri.Builder uriBuilder = getContentUri().buildUpon();

        if (continentId != null) {
            uriBuilder.appendQueryParameter(QUERY_CONTINENT_ID, continentId);
        }

        if (countryId != null) {
            uriBuilder.appendQueryParameter(QUERY_COUNTRY_ID, countryId);
        }

        if (stateId != null) {
            uriBuilder.appendQueryParameter(QUERY_STATE_ID, stateId);
        }

        if (mapTypeId != null) {
            uriBuilder.appendQueryParameter(QUERY_MAPTYPE_ID, mapTypeId);
        }

        return uriBuilder.build();
    }
    /**
     * Returns null when the URI has no continent parameter.
     */
    public static String getContinentId(Uri uri) {
        return uri.getQueryParameter(QUERY_CONTINENT_ID);
    }

    /**
     * Index 2 is the id for paths shaped availableMaps/countries/<id>/...; segments 0 and 1 are
     * "availableMaps" and "countries". A shorter path such as availableMaps/countries has no index
     * 2, and get throws IndexOutOfBoundsException.
     */
    public static String getCountryId(Uri uri) {
        return uri.getPathSegments().get(2);
    }

    public static String getStateId(Uri uri) {
        return uri.getQueryParameter(QUERY_STATE_ID);
    }

    /**
     * Assigned once in onCreate and shared by every query; it is null before onCreate runs.
     */
    public AvailableMapsDatabase mapDb;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Read-only provider: nothing is deleted and 0 rows are reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public static void initializeUriMatcher(){
        // '#' matches only a numeric segment and '*' matches any one segment. The
        // search-suggestion route lies outside BASE_PATH, at
        // searchmaps/search_suggest_query/<text>, which is the path SearchManager appends for
        // suggestions.
        sURIMatcher.addURI(getAuthority(), BASE_PATH, AVAILABLEMAPS);
        sURIMatcher.addURI(getAuthority(), BASE_PATH+"/#", AVAILABLEMAP_ID);
        sURIMatcher.addURI(getAuthority(), BASE_PATH + "/continents", MAPCONTINENTS);
        sURIMatcher.addURI(getAuthority(), BASE_PATH + "/continents/*/countries", MAPCOUNTRIES);
        // Same code as the continent route. query tells them apart by path length: this path has
        // two segments, so its continent filter is null.
        sURIMatcher.addURI(getAuthority(), BASE_PATH + "/countries", MAPCOUNTRIES); // all countries
        sURIMatcher.addURI(getAuthority(), BASE_PATH + "/countries/*/states", MAPCOUNTRIES_ID_STATES);
        sURIMatcher.addURI(getAuthority(), BASE_PATH + "/countries/*/maptypes", MAPCOUNTRIES_ID_MAPTYPES);
        sURIMatcher.addURI(getAuthority(), BASE_PATH + "/countries/*/addressformat", ADDRESSFORMAT);
        sURIMatcher.addURI(getAuthority(), "searchmaps/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCHSUGGESTION);
    }

    @Override
    public boolean onCreate() {
        Logger.v("AvailableMapsProvider.onCreate");
        // The helper only opens the file at the path MapProvider gives; it never creates tables.
        mapDb = new AvailableMapsDatabase(getContext());
        try {
            // Opening writable here also sets the database locale before any query sorts. A first
            // SQLiteDiskIOException is logged and the open is tried exactly once more.
            mapDb.getWritableDatabase().setLocale(Locale.getDefault()); // use current locale for ordering
        } catch (SQLiteDiskIOException e) {
            Logger.e("AvailableMapsProvider.onCreate", "getWritableDatabase failed, try again");
            try {
                mapDb.getWritableDatabase().setLocale(Locale.getDefault()); // use current locale for ordering
            } catch (SQLiteDiskIOException e2) {
                // A second failure is reported to analytics and logged but not rethrown. The
                // provider stays usable, and each query tries the open again through
                // getReadableDatabase.
                GoogleAnalyticsTracking.exception(e2, false);
                Logger.e("AvailableMapsProvider.onCreate2", e2);
            }
        }
        // Returns true even after both attempts fail, so the provider is still registered.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.v("AvailableMapsProvider.query", "querying");
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Base FROM clause for the single-map, map-list and suggestion branches; the other
        // branches replace it with setTables. The left join keeps maps that have no state, giving
        // a null state name. The inner joins drop maps whose category_id or country has no
        // matching row.
        queryBuilder.setTables(AvailableMapsDatabase.TABLE_MAPS + " m left join " + AvailableMapsDatabase.TABLE_STATES + " s ON m.state = s.state_id inner join "
                + AvailableMapsDatabase.TABLE_CATEGORIES + " cat ON m.category_id = cat.category_id inner join " + AvailableMapsDatabase.TABLE_COUNTRIES
                + " country ON m.country = country.country_id ");

        // Used only when the caller passes no sortOrder; it stays null for branches that set none.
        String defaultSortOrder=null;
        int uriType = sURIMatcher.match(uri);
        Logger.i("uriType: " + uriType);
        switch (uriType) {
            case AVAILABLEMAP_ID:
                // The language code is spliced into column names such as name_<lang>. Each table
                // used must have that column, otherwise the query raises SQLiteException, which
                // the catch below turns into a null result.
                String locale = DeviceHelper.getCurrentLanguage().getLang();
                Map<String, String> localizedAvailableMapProjections = new HashMap<String, String>();
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_GID, AvailableMapsDatabase.COL_GID);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_ID, AvailableMapsDatabase.COL_ID);
                // Joins the localized map name directly to the category's singular name, or to ''
                // when that is null. For name "X" and suffix "Y" the result is "XY", since no
                // separator is added here.
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_NAME_LOCALIZED, "ifnull(m.name_" + locale + ",m.name_en) || ifnull(cat.name_" + locale + "_singular,'') " + AvailableMapsDatabase.COL_NAME_LOCALIZED);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_NAME, "m." + AvailableMapsDatabase.COL_NAME);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_R_FILE_NAME, AvailableMapsDatabase.COL_R_FILE_NAME);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_R_FILE_SIZE, AvailableMapsDatabase.COL_R_FILE_SIZE);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_R_VERSION, AvailableMapsDatabase.COL_R_VERSION);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_MAP_DATE, AvailableMapsDatabase.COL_MAP_DATE);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_COUNTRY, AvailableMapsDatabase.COL_COUNTRY);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED, "ifnull(s.name_" + locale + ",s.name_en) " + AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_COUNTRY_NAME_LOCALIZED, "ifnull(country.name_" + locale + ",country.name_en) " + AvailableMapsDatabase.COL_COUNTRY_NAME_LOCALIZED);
                // Picks the per-language wiki column and aliases it. For language "fr" this yields
                // WIKI_ARTICLE_FR wiki_count_localized.
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_WIKI_COUNT_LOCALIZED, AvailableMapsDatabase.COL_WIKI_COUNT_PREFIX + DeviceHelper.getCurrentLanguage().getLang().toUpperCase() + " " + AvailableMapsDatabase.COL_WIKI_COUNT_LOCALIZED);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_WIKI_SIZE_LOCALIZED, AvailableMapsDatabase.COL_WIKI_SIZE_PREFIX + DeviceHelper.getCurrentLanguage().getLang().toUpperCase() + " " + AvailableMapsDatabase.COL_WIKI_SIZE_LOCALIZED);
                localizedAvailableMapProjections.put(AvailableMapsDatabase.COL_UPDATED_TO_MAP_ID, AvailableMapsDatabase.COL_UPDATED_TO_MAP_ID);
                // The map rewrites the caller's projection keys into these expressions. A null
                // projection selects every mapped expression. A requested column missing from the
                // map makes SQLiteQueryBuilder throw IllegalArgumentException.
                queryBuilder.setProjectionMap(localizedAvailableMapProjections);
                // The '#' pattern lets only a numeric last segment reach this branch, so the id is
                // compared as a number.
                queryBuilder.appendWhere(AvailableMapsDatabase.COL_ID + "=" + uri.getLastPathSegment());
                break;
            case AVAILABLEMAPS:
                String countryFilter = uri.getQueryParameter(QUERY_COUNTRY_ID);
                String stateFilter = uri.getQueryParameter(QUERY_STATE_ID);
                String maptypeFilter = uri.getQueryParameter(QUERY_MAPTYPE_ID);
                // Lists only maps that have a file name and no UPDATED_TO_MAP_ID.
                queryBuilder.appendWhere("m." + AvailableMapsDatabase.COL_R_FILE_NAME + " is not null AND m." + AvailableMapsDatabase.COL_UPDATED_TO_MAP_ID + " is null");
                if (countryFilter != null) {
                    // appendWhere concatenates raw text, so each added condition starts with "
                    // AND". Values are quoted by sqlEscapeString, which wraps them in single
                    // quotes and doubles any quote inside.
                    queryBuilder.appendWhere(" AND m." + AvailableMapsDatabase.COL_COUNTRY + " = " + DatabaseUtils.sqlEscapeString(countryFilter));
                }
                if (stateFilter != null) {
                    queryBuilder.appendWhere(" AND m.state = " + DatabaseUtils.sqlEscapeString(stateFilter));
                }
                if (maptypeFilter != null) {
                    queryBuilder.appendWhere(" AND m.category_id = " + DatabaseUtils.sqlEscapeString(maptypeFilter));
                }
                String locale2 = DeviceHelper.getCurrentLanguage().getLang();

                // Three outcomes: an empty "query" parameter returns a null cursor at once; a
                // non-empty one adds a LIKE filter and leaves the default sort unset; no parameter
                // sorts by the localized name.
                String maptypeSearchFilter = uri.getQueryParameter(SearchManager.QUERY);
                if (maptypeSearchFilter != null) {
                    if(maptypeSearchFilter.equals("")) {
                        return null;
                    } else {
                        // The normalized term is wrapped in '%' on both sides so it matches
                        // anywhere in the name. For the term abc the literal becomes ' '%abc%' ',
                        // padded with spaces so it can be spliced between keywords.
                        String searchString = " " + DatabaseUtils.sqlEscapeString("%" + StringHelper.normalizeSearchTerm(maptypeSearchFilter) + "%") + " ";

                        // Matches the term against the normalized and plain names, in both English
                        // and the device language.
                        queryBuilder.appendWhere(" AND (" +
                                "m.NAME_NORMALIZED_EN LIKE " + searchString +
                                " OR m.name_normalized_" + locale2 + " LIKE " + searchString +
                                " OR m.name_en LIKE " + searchString +
                                " OR m.name_" + locale2 + " LIKE " + searchString +
                                ") ");
                    }
                } else {
                    defaultSortOrder = AvailableMapsDatabase.COL_NAME_LOCALIZED;
                }
                // The list rows use a smaller map than the single-map branch: no file name,
                // version, date or country id. Asking for those columns here throws.
                Map<String, String> localizedMapProjections = new HashMap<String, String>();
                localizedMapProjections.put(AvailableMapsDatabase.COL_GID, AvailableMapsDatabase.COL_GID);
                localizedMapProjections.put(AvailableMapsDatabase.COL_ID, AvailableMapsDatabase.COL_ID);
                localizedMapProjections.put(AvailableMapsDatabase.COL_R_FILE_SIZE, AvailableMapsDatabase.COL_R_FILE_SIZE);

                localizedMapProjections.put(AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED, "ifnull(s.name_" + locale2 + ",s.name_en) " + AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED);
                localizedMapProjections.put(AvailableMapsDatabase.COL_COUNTRY_NAME_LOCALIZED, "ifnull(country.name_" + locale2 + ",country.name_en) " + AvailableMapsDatabase.COL_COUNTRY_NAME_LOCALIZED);
                localizedMapProjections.put(AvailableMapsDatabase.COL_NAME_LOCALIZED, "ifnull(m.name_" + locale2 + ",m.name_en) || ifnull(cat.name_" + locale2 + "_singular,'') " + AvailableMapsDatabase.COL_NAME_LOCALIZED);

                localizedMapProjections.put(AvailableMapsDatabase.COL_WIKI_COUNT_LOCALIZED, AvailableMapsDatabase.COL_WIKI_COUNT_PREFIX + DeviceHelper.getCurrentLanguage().getLang().toUpperCase() + " " + AvailableMapsDatabase.COL_WIKI_COUNT_LOCALIZED);
                localizedMapProjections.put(AvailableMapsDatabase.COL_WIKI_SIZE_LOCALIZED, AvailableMapsDatabase.COL_WIKI_SIZE_PREFIX + DeviceHelper.getCurrentLanguage().getLang().toUpperCase() + " " + AvailableMapsDatabase.COL_WIKI_SIZE_LOCALIZED);
                queryBuilder.setProjectionMap(localizedMapProjections);

                break;
            case MAPCONTINENTS:
                // This branch reads the continents table alone and drops the map joins.
                queryBuilder.setTables(AvailableMapsDatabase.TABLE_CONTINENTS);
                Map<String, String> localizedContinentProjections = new HashMap<String, String>();
                // ROWID is aliased to _id because the continents table is read with no _id column
                // of its own.
                localizedContinentProjections.put(AvailableMapsDatabase.COL_GID, "ROWID " + AvailableMapsDatabase.COL_GID);
                localizedContinentProjections.put(AvailableMapsDatabase.COL_CONTINENT_NAME_LOCALIZED, "ifnull(name_" + DeviceHelper.getCurrentLanguage().getLang() + ", name_en) " + AvailableMapsDatabase.COL_CONTINENT_NAME_LOCALIZED);
                localizedContinentProjections.put(AvailableMapsDatabase.COL_CONTINENT_ID, AvailableMapsDatabase.COL_CONTINENT_ID);
                localizedContinentProjections.put(AvailableMapsDatabase.COL_DISPLAY_ORDER, AvailableMapsDatabase.COL_DISPLAY_ORDER);
                // Continents come back in their stored display order rather than by name.
                defaultSortOrder = AvailableMapsDatabase.COL_DISPLAY_ORDER;

                queryBuilder.setProjectionMap(localizedContinentProjections);
                break;
            case MAPCOUNTRIES:
                queryBuilder.setTables(AvailableMapsDatabase.TABLE_COUNTRIES);
                // Segment 2 is the continent id in "availableMaps/continents/<id>/countries";
                // "availableMaps/countries" has none and lists all countries.
                String continentFilter = uri.getPathSegments().size() > 2 ? uri.getPathSegments().get(2) : null;
                if (continentFilter != null) {
                    String cf = DatabaseUtils.sqlEscapeString(continentFilter);
                    // A country appears under a continent listed as either continent1 or
                    // continent2. SQLiteQueryBuilder wraps this clause in parentheses, so a caller
                    // selection is ANDed with the whole OR.
                    queryBuilder.appendWhere("continent1 = " + cf + " OR continent2 = " + cf);
                }
                Map<String, String> localizedCountryProjections = new HashMap<String, String>();
                localizedCountryProjections.put(AvailableMapsDatabase.COL_GID, "ROWID " + AvailableMapsDatabase.COL_GID);
                localizedCountryProjections.put(AvailableMapsDatabase.COL_COUNTRY_NAME_LOCALIZED, "ifnull(name_" + DeviceHelper.getCurrentLanguage().getLang() + ", name_en) " + AvailableMapsDatabase.COL_COUNTRY_NAME_LOCALIZED);
                // Trimming removes any padding stored around the ISO code, so the value comes back
                // with no leading or trailing spaces.
                localizedCountryProjections.put(AvailableMapsDatabase.COL_COUNTRY_ISOCODE, "trim(" + AvailableMapsDatabase.COL_COUNTRY_ISOCODE + ") " + AvailableMapsDatabase.COL_COUNTRY_ISOCODE);
                localizedCountryProjections.put(AvailableMapsDatabase.COL_COUNTRY_ID, AvailableMapsDatabase.COL_COUNTRY_ID);
                queryBuilder.setProjectionMap(localizedCountryProjections);
                defaultSortOrder = AvailableMapsDatabase.COL_COUNTRY_NAME_LOCALIZED;
                break;
            case MAPCOUNTRIES_ID_STATES:
                // The join yields one row per map, so DISTINCT folds the maps that share a state
                // into one row each.
                queryBuilder.setDistinct(true);

                queryBuilder.setTables(AvailableMapsDatabase.TABLE_MAPS + " m INNER JOIN " + AvailableMapsDatabase.TABLE_STATES + " s ON m.state = s." + AvailableMapsDatabase.COL_STATE_ID);
                // Segment 2 is the country id from countries/<id>/states. Only states that at
                // least one map of that country refers to are returned.
                queryBuilder.appendWhere("m." + AvailableMapsDatabase.COL_COUNTRY + " = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2)));

                Map<String, String> localizedStateProjections = new HashMap<String, String>();
                localizedStateProjections.put(AvailableMapsDatabase.COL_GID, "s.ROWID " + AvailableMapsDatabase.COL_GID);
                localizedStateProjections.put(AvailableMapsDatabase.COL_STATE_ID, "s." + AvailableMapsDatabase.COL_STATE_ID + " " + AvailableMapsDatabase.COL_STATE_ID);
                localizedStateProjections.put(AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED, "ifnull(s.name_" + DeviceHelper.getCurrentLanguage().getLang() + ", s.name_en) " + AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED);
                queryBuilder.setProjectionMap(localizedStateProjections);
                // The default sort names the localized alias, so it is applied only when the
                // caller requested that column. ArrayUtils.contains returns false for a null
                // projection, which leaves the rows unsorted.
                if (ArrayUtils.contains(projection, AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED)) {
                    defaultSortOrder = AvailableMapsDatabase.COL_STATE_NAME_LOCALIZED;
                }

                break;
            case MAPCOUNTRIES_ID_MAPTYPES:
                // DISTINCT collapses the rows to one per category among the maps, filtered below.
                queryBuilder.setDistinct(true);
                queryBuilder.setTables(AvailableMapsDatabase.TABLE_CATEGORIES + " c INNER JOIN " + AvailableMapsDatabase.TABLE_MAPS + " m ON m.category_id = c.category_id");
                // Only categories with at least one downloadable map, one with a file name, in the
                // country from path segment 2 are listed.
                queryBuilder.appendWhere("m." + AvailableMapsDatabase.COL_R_FILE_NAME + " is not null and m." + AvailableMapsDatabase.COL_COUNTRY + " = " + DatabaseUtils.sqlEscapeString(getCountryId(uri)));
                String stateFilter2 = uri.getQueryParameter(QUERY_STATE_ID);
                if (stateFilter2 != null) {
                    queryBuilder.appendWhere(" AND m.state = " + DatabaseUtils.sqlEscapeString(stateFilter2));
                }
                Map<String, String> localizedMaptypeProjections = new HashMap<String, String>();
                // The category id doubles as _id, so DISTINCT rows stay unique by _id.
                localizedMaptypeProjections.put(AvailableMapsDatabase.COL_GID, "c.category_id " + AvailableMapsDatabase.COL_GID);
                localizedMaptypeProjections.put(AvailableMapsDatabase.COL_MAPTYPE_ID, "c.category_id " + AvailableMapsDatabase.COL_MAPTYPE_ID);
                localizedMaptypeProjections.put(AvailableMapsDatabase.COL_MAPTYPE_NAME_LOCALIZED, "ifnull(c.name_" + DeviceHelper.getCurrentLanguage().getLang() + ", c.name_en) " + AvailableMapsDatabase.COL_MAPTYPE_NAME_LOCALIZED);
                queryBuilder.setProjectionMap(localizedMaptypeProjections);
                defaultSortOrder = AvailableMapsDatabase.COL_MAPTYPE_NAME_LOCALIZED;
                break;
            case ADDRESSFORMAT:
                queryBuilder.setTables(AvailableMapsDatabase.TABLE_ADDRESSFORMAT);
                // There is no projection map or default sort here, so the caller's projection and
                // order pass through unchanged.
                queryBuilder.appendWhere(AvailableMapsDatabase.COL_COUNTRY + " = " + DatabaseUtils.sqlEscapeString(getCountryId(uri)));

                break;

            case SEARCHSUGGESTION:
                // The last segment is the user's typed text. It is lower-cased but not normalized,
                // unlike the map-list search.
                String searchQuery = uri.getLastPathSegment().toLowerCase();
                String likequery = DatabaseUtils.sqlEscapeString("%" + searchQuery + "%");
                String locale3 = DeviceHelper.getCurrentLanguage().getLang();
                String selectionSearch = "(m.name_en LIKE " + likequery + " OR m.name_" + locale3 + " LIKE " + likequery +
                        " OR m.name_normalized_en LIKE " + likequery + " OR m.name_normalized_" + locale3 + " LIKE " + likequery + ")";
                // The caller's projection is replaced with the five columns that SearchManager
                // reads from a suggestion cursor.
                projection = new String[]{
                        "_id",
                        SearchManager.SUGGEST_COLUMN_TEXT_1,
                        SearchManager.SUGGEST_COLUMN_TEXT_2,
                        SearchManager.SUGGEST_COLUMN_ICON_1,
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID};
                Map<String, String> localizedSearchProjections = new HashMap<String, String>();
                localizedSearchProjections.put("_id", AvailableMapsDatabase.COL_ID + " _id");
                localizedSearchProjections.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "ifnull(m.name_" + locale3 + ",m.name_en) || ifnull(cat.name_" + locale3 + "_singular,'') " + SearchManager.SUGGEST_COLUMN_TEXT_1);
                localizedSearchProjections.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "ifnull(country.name_" + locale3 + ",country.name_en)  " + SearchManager.SUGGEST_COLUMN_TEXT_2);
                // The icon column is the drawable's resource id written as a numeric literal,
                // which the search UI resolves as a resource.
                localizedSearchProjections.put(SearchManager.SUGGEST_COLUMN_ICON_1, R.drawable.maplisticon + " " + SearchManager.SUGGEST_COLUMN_ICON_1);
                // The map id becomes the intent data id, so choosing a suggestion passes that map
                // id on to the launched intent.
                localizedSearchProjections.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, AvailableMapsDatabase.COL_ID + " " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
                queryBuilder.setProjectionMap(localizedSearchProjections);
                queryBuilder.appendWhere(selectionSearch);
                // Applies the same restriction as the map list: a file name present and
                // UPDATED_TO_MAP_ID null.
                queryBuilder.appendWhere(" AND m." + AvailableMapsDatabase.COL_R_FILE_NAME + " is not null AND m." + AvailableMapsDatabase.COL_UPDATED_TO_MAP_ID + " is null");
                break;
            default:
                // Also thrown for every URI when initializeUriMatcher has not run, since the
                // matcher then has no routes.
                throw new IllegalArgumentException("Unknown URI");
        }
        // A caller's sort order takes precedence; the branch default is used only as a fallback.
        if (sortOrder == null) {
            sortOrder = defaultSortOrder;
        }
        if (sortOrder != null) {
            // Every non-null order gets a trailing collation, so COUNTRY_NAME_LOCALIZED becomes
            // "country_name_localized COLLATE UNICODE ASC". A caller's order must therefore be a
            // single expression that can take a COLLATE suffix.
            sortOrder = sortOrder.concat(" COLLATE UNICODE ASC");
        }
        Logger.d("AvailableMapsProvider.query", "querying with sortorder: " + sortOrder);
        Cursor cursor=null;
        SQLiteDatabase readableDatabase=null;
        try {
            // If the database cannot be opened, the error is reported to analytics and logged, and
            // the caller receives null instead of a cursor.
            readableDatabase = mapDb.getReadableDatabase();
        } catch (SQLiteException e) {
            GoogleAnalyticsTracking.exception(e, false);
            Logger.e("AvailableMapsProvider.query", e);
            return null;
        }
        try {
            // A failure while building or running the SQL, such as a missing name_<lang> column or
            // an unmapped projection column, leaves cursor null. That null is returned to the
            // caller.
            cursor = queryBuilder.query(readableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
            // make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (SQLiteException e) {
            GoogleAnalyticsTracking.exception(e, false);
            Logger.e("AvailableMapsProvider.query", e);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
