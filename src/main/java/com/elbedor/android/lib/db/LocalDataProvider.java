/*
 * Content provider over two SQLite tables, ULMStoredEntry and ULMUserPin, reached through URIs
 * under an authority built from the city map name. query can filter by the path id and an optional
 * addressid. insert only adds user pins. update either replaces a stored entry or updates a pin by
 * id, and delete removes a pin by id. Static helpers read both tables back through the content
 * resolver and turn the rows into BookmarkAndPin objects. They cache the lists in two static
 * fields, which the write methods reset to null so the next read reloads them. findBookmarks and
 * findPins then filter the combined list.
 */
package com.elbedor.android.lib.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.activities.ListBookmarksFragment.BookmarkAndPin;
import com.elbedor.android.lib.activities.ListBookmarksFragment.UserPinObject;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.exceptions.ElbedorException;
import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.WikipediaEntry;

import java.util.ArrayList;
import java.util.List;

public class LocalDataProvider extends ContentProvider {

    private static final int STOREDENTRY = 100;
    /**
     * 101 + 9 evaluates to 110. The match codes only have to be distinct, one per pattern.
     */
    private static final int STOREDENTRY_ID = 101 + 9;

    private static final int USERPIN = 200;
    private static final int USERPIN_ID = 200 + 1;

    private static UriMatcher _sURIMatcher;

    /**
     * Built on the first call and shared afterwards. The "#" wildcard matches only a numeric
     * segment, so storedentry/abc gives NO_MATCH and the CRUD methods throw.
     */
    static public UriMatcher getUriMatcher() {
        if (_sURIMatcher == null) {
            _sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            _sURIMatcher.addURI(getAuthority(), "storedentry", STOREDENTRY);
            _sURIMatcher.addURI(getAuthority(), "storedentry/#", STOREDENTRY_ID);
            _sURIMatcher.addURI(getAuthority(), "userpin", USERPIN);
            _sURIMatcher.addURI(getAuthority(), "userpin/#", USERPIN_ID);
        }
        return _sURIMatcher;
    }

    /**
     * elbedor_id appears twice, at index 0 and 4; the cursor readers below depend on these positions
     * (0 id, 1 bookmarked, 2 latitude, 3 longitude, 5 pinned, 6 address id).
     */
    public static final String[] DEFAULT_STOREDENTRY_PROJECTION = new String[] {
            LocalDataContract.StoredEntry.STOREDENTRY_ELBEDOR_ID,
            LocalDataContract.StoredEntry.STOREDENTRY_BOOKMARKED,
            LocalDataContract.StoredEntry.STOREDENTRY_LATITUDE,
            LocalDataContract.StoredEntry.STOREDENTRY_LONGITUDE,
            LocalDataContract.StoredEntry.STOREDENTRY_ELBEDOR_ID,
            LocalDataContract.StoredEntry.STOREDENTRY_PINNED,
            LocalDataContract.StoredEntry.STOREDENTRY_ADDRESS_ID
    };

    /**
     * Readers use these positions: 0 object id, 1 bookmarked, 2 pinned, 3 latitude, 4 longitude, 5
     * object name.
     */
    public static final String[] DEFAULT_USERPIN_PROJECTION = new String[] {
            LocalDataContract.UserPin.USERPIN_MM_OBJECT_ID,
            LocalDataContract.UserPin.USERPIN_BOOKMARKED,
            LocalDataContract.UserPin.USERPIN_PINNED,
            LocalDataContract.UserPin.USERPIN_LATITUDE,
            LocalDataContract.UserPin.USERPIN_LONGITUDE,
            LocalDataContract.UserPin.USERPIN_OBJECT_NAME
    };

    private LocalDataDatabase dbHelper;

    public static Uri buildStoredEntriesUri() {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getAuthority() + "/storedentry");
    }

    /**
     * Adds bookmarked=1 as a query parameter. query reads no parameter for the plain storedentry
     * match, so it returns every stored entry for this URI.
     */
    public static Uri buildBookmarksUri() {
        return buildStoredEntriesUri().buildUpon()
                .appendQueryParameter(LocalDataContract.StoredEntry.STOREDENTRY_BOOKMARKED, "1")
                .build();
    }

    public static Uri buildPinsUri() {
        return buildStoredEntriesUri().buildUpon()
                .appendQueryParameter(LocalDataContract.StoredEntry.STOREDENTRY_PINNED, "1")
                .build();
    }

    public static Uri buildUserPinUri() {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getAuthority() + "/userpin");
    }

    public static Uri buildUserPinUri(long id) {
        return buildUserPinUri().buildUpon().appendPath(Long.toString(id)).build();
    }

    public static Uri buildStoredEntryUri(long elbedor_id, long addressId) {
        Uri.Builder uribuilder = buildStoredEntriesUri().buildUpon().appendPath(Long.toString(elbedor_id));
        if (addressId > 0) {
            uribuilder.appendQueryParameter("addressid", Long.toString(addressId));
        }
        return uribuilder.build();
    }

    /**
     * @return the content provider authority for the current city map
     */
    public static String getAuthority() {
        // Every URI built here and every pattern in getUriMatcher share this authority, so all of
        // them follow MapProvider.CITYMAPNAME.
        return "com.elbedor.android." + MapProvider.CITYMAPNAME + ".localdata";
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded. The read and write methods all depend
        // on this helper being set.
        dbHelper = new LocalDataDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Any URI that matches none of the four patterns ends in an IllegalArgumentException.
        int uriType = LocalDataProvider.getUriMatcher().match(uri);
        switch (uriType) {
            case STOREDENTRY:
                qb.setTables("ULMStoredEntry");
                break;
            case STOREDENTRY_ID:
                qb.setTables("ULMStoredEntry");
                // Path segment 1 is the numeric id after "storedentry". It is compared as a quoted
                // string literal.
                qb.appendWhere(LocalDataContract.StoredEntry.STOREDENTRY_ELBEDOR_ID + " = '"
                        + uri.getPathSegments().get(1) + "' ");
                String param = uri.getQueryParameter("addressid");
                if (param != null) {
                    qb.appendWhere(" AND " + LocalDataContract.StoredEntry.STOREDENTRY_ADDRESS_ID
                            + " = ");
                    // appendWhereEscapeString quotes and escapes the parameter, so the address id
                    // is matched as a string literal.
                    qb.appendWhereEscapeString(param);
                }
                break;
            case USERPIN:
                qb.setTables("ULMUserPin");
                break;
            case USERPIN_ID:
                qb.setTables("ULMUserPin");
                qb.appendWhere(LocalDataContract.UserPin.USERPIN_MM_OBJECT_ID + " = '"
                        + uri.getPathSegments().get(1) + "'");
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri: " + uri);
        }
        // SQLiteQueryBuilder ANDs the appendWhere clause with the caller's selection. No grouping
        // or having clause is applied.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, including unmatched ones.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = LocalDataProvider.getUriMatcher().match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriType) {
            case USERPIN:
                // Any caller-supplied id is overwritten with the current epoch time in seconds.
                // For example, 12,345,678 ms gives 12345, so two inserts in the same second get
                // the same object id.
                values.put(LocalDataContract.UserPin.USERPIN_MM_OBJECT_ID,
                        System.currentTimeMillis() / 1000);
                // Stores a normalized form of object_name for searching. The caller must put
                // object_name into values before calling insert.
                values.put(LocalDataContract.UserPin.USERPIN_SEARCHTEXTNORM,
                        StringHelper.normalizeSearchTerm(values
                                .getAsString(LocalDataContract.UserPin.USERPIN_OBJECT_NAME)));
                // db.insert returns the SQLite row id, or -1 on failure, and the returned URI is
                // built from that row id.
                long id = db.insert("ULMUserPin", null, values);
                Uri newUri = buildUserPinUri(id);
                // Dropping the pin cache makes the next findAllUserPinEntries query the table
                // again.
                userPins = null;
                getContext().getContentResolver().notifyChange(newUri, null);
                return newUri;
            default:
                throw new IllegalArgumentException("Invalid uri: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Both caches are cleared before the URI is checked, so they are cleared even when the
        // call then throws.
        storedEntries = null;
        userPins = null;

        int uriType = LocalDataProvider.getUriMatcher().match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;
        long id = 0;
        switch (uriType) {
            case STOREDENTRY_ID:
                // c is the same object as values, so the puts below change the caller's
                // ContentValues.
                ContentValues c = values;

                // elbedor_id must be present in values; its value is copied into the ulmobjectid
                // column.
                c.put("ulmobjectid", values.getAsLong("elbedor_id"));
                // A missing address id is stored as 0, and name is always written as an empty
                // string.
                if (!values.containsKey(LocalDataContract.StoredEntry.STOREDENTRY_ADDRESS_ID)) {
                    c.put(LocalDataContract.StoredEntry.STOREDENTRY_ADDRESS_ID, 0);
                }
                c.put("name", "");
                // The coordinate check runs after the puts, so a rejected call has already changed
                // the caller's values.
                if (!(values.getAsDouble("longitude") != null && values.getAsDouble("latitude") != null)) {
                    throw new IllegalArgumentException(
                            "Stored entries need to have latitude/longitude set! " + values);
                }

                Logger.d("LocalDataProvider.update", "ULMStoredEntry: " + values.toString());
                // replace performs INSERT OR REPLACE: a row that conflicts on a unique or primary
                // key is deleted and the new one inserted. It returns the new row id, or -1 on
                // failure.
                id = db.replace("ULMStoredEntry", null, c);
                Logger.d("LocalDataProvider.update", "insert id: " + id);
                if (id == -1) {
                    Logger.e("LocalDataProvider.update", "error updating storedentry with uri:"
                            + uri);
                }
                getContext().getContentResolver().notifyChange(uri, null);
                // Reported as 1 whatever replace returned.
                rowsUpdated = 1;
                break;
            case USERPIN_ID:
                // Matches pins by MM_OBJECT_ID from the path. The caller's selection and
                // selectionArgs are ignored.
                rowsUpdated = db.update("ULMUserPin", values,
                        LocalDataContract.UserPin.USERPIN_MM_OBJECT_ID + " = ?",
                        new String[] {
                            uri.getPathSegments().get(1)
                        });
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        storedEntries = null;
        userPins = null;

        int uriType = LocalDataProvider.getUriMatcher().match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case USERPIN_ID:
                // Deletes by MM_OBJECT_ID from the path and ignores the caller's selection, so a
                // count of 0 means no pin had that id.
                rowsDeleted = db.delete("ULMUserPin",
                        LocalDataContract.UserPin.USERPIN_MM_OBJECT_ID + " = ?",
                        new String[] {
                            uri.getPathSegments().get(1)
                        });
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return rowsDeleted;
    }

    /**
     * Keeps only entries that are bookmarked and whose map MapProvider reports as downloaded.
     * Pinned-only entries are dropped.
     */
    public static List<BookmarkAndPin> findBookmarks(Context ctx) {
        List<BookmarkAndPin> bap = LocalDataProvider.findAllBookmarksAndPins(ctx);
        List<BookmarkAndPin> bookmarks = new ArrayList<BookmarkAndPin>(bap.size());

        for (BookmarkAndPin entry : bap) {
            if (entry.isBookmarked() && MapProvider.getInstance().isDownloaded(entry.getMapId())) {
                bookmarks.add(entry);
            }
        }

        return bookmarks;
    }

    /**
     * Keeps pinned entries without any map-download check, unlike findBookmarks.
     */
    public static List<BookmarkAndPin> findPins(Context ctx) {
        List<BookmarkAndPin> bap = LocalDataProvider.findAllBookmarksAndPins(ctx);
        List<BookmarkAndPin> pinned = new ArrayList<BookmarkAndPin>(bap.size());

        for (BookmarkAndPin pin : bap) {
            if (pin.isPinned()) {
                pinned.add(pin);
            }
        }

        return pinned;
    }

    /**
     * Process-wide caches shared by all callers. Null means not loaded or invalidated by update,
     * delete or, for pins, insert.
     */
    static List<BookmarkAndPin> storedEntries = null;
    static List<BookmarkAndPin> userPins = null;

    /**
     * After the first load this returns the cached list instance itself, so a caller that mutates
     * it changes the cache.
     */
    private static List<BookmarkAndPin> findAllStoredEntries(Context ctx) {
        List<BookmarkAndPin> b;
        if (storedEntries != null) {
            b = storedEntries;
        }
        else {
            Cursor cursor = ctx
                    .getContentResolver()
                    .query(LocalDataProvider.buildStoredEntriesUri(),
                            LocalDataProvider.DEFAULT_STOREDENTRY_PROJECTION, null, null, null);

            b = LocalDataProvider.convertStoredEntryToBookmarkObjects(ctx, cursor);
            storedEntries = b;
        }
        return b;
    }

    public static List<BookmarkAndPin> findAllUserPinEntries(Context ctx) {
        // This local shadows the static cache, which is why the field is always reached through
        // the class name below.
        List<BookmarkAndPin> userPins;
        if (LocalDataProvider.userPins != null) {
            userPins = LocalDataProvider.userPins;
        }
        else {
            Logger.d("LocalDataProvider.findAlluserPinEntries", "requesting user pins ..");
            Cursor cursor = ctx
                    .getContentResolver()
                    .query(LocalDataProvider.buildUserPinUri(),
                            LocalDataProvider.DEFAULT_USERPIN_PROJECTION, null, null, null);

            LocalDataProvider.userPins = LocalDataProvider.convertUserPinsToBookmarkObjects(ctx, cursor);
            userPins = LocalDataProvider.userPins;
        }
        return userPins;
    }

    /**
     * Builds a fresh list on each call, stored entries first and then user pins, so callers can
     * modify it without touching the caches.
     */
    public static List<BookmarkAndPin> findAllBookmarksAndPins(Context ctx) {
        ArrayList<BookmarkAndPin> ret = new ArrayList<BookmarkAndPin>();
        ret.addAll(LocalDataProvider.findAllStoredEntries(ctx));
        ret.addAll(LocalDataProvider.findAllUserPinEntries(ctx));
        return ret;
    }

    /**
     * The user-pin cursor is closed here, as in the stored-entry converter.
     */
    private static List<BookmarkAndPin> convertUserPinsToBookmarkObjects(Context context,
            Cursor cursor) {
        // Rewinding to before row 0 lets the moveToNext loop read every row even if the cursor was
        // already moved.
        cursor.moveToPosition(-1);
        List<BookmarkAndPin> bookmarks = new ArrayList<BookmarkAndPin>();
        try {
            while (cursor.moveToNext()) {
                // Indexes follow DEFAULT_USERPIN_PROJECTION: 0 id, 3 latitude, 4 longitude, 5
                // name. Flags count as set only when the stored value equals 1.
                BookmarkAndPin b = new BookmarkAndPin(new UserPinObject(cursor.getLong(0),
                        cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5)));
                b.setBookmarked(cursor.getInt(1) == 1);
                b.setPinned(cursor.getInt(2) == 1);
                bookmarks.add(b);
            }
        }
        finally {
            cursor.close();
        }
        return bookmarks;
    }

    public static List<BookmarkAndPin> convertStoredEntryToBookmarkObjects(Context context,
            Cursor cursor) {
        cursor.moveToPosition(-1);
        List<BookmarkAndPin> bookmarks = new ArrayList<BookmarkAndPin>();
        MapProvider mapProvider = MapProvider.getInstance();
        try {
            while (cursor.moveToNext()) {
                // The map is chosen from the stored coordinates. A negative result means no map
                // covers them, and that row is logged and skipped.
                int mapId = mapProvider.getMapIdAt(cursor.getDouble(2), cursor.getDouble(3));
                if (mapId < 0) {
                    Logger.e("ListBookmarksFragment.onLoadFinished", "Unable to find mapId for "
                            + cursor.getDouble(2) + " / " + cursor.getDouble(3) + " - " + mapId);
                    continue;
                }

                AddressLocation address = null;

                Poi poi = null;
                WikipediaEntry wiki = null;
                // The POI is looked up first. Only if it is unavailable is a Wikipedia entry with
                // the same id tried. If both fail, b stays null and the row is dropped.
                try {
                    poi = PoiProvider.getInstance().getPoi(mapId, cursor.getLong(0));
                }
                catch (NotAvailableException e) {
                    try {
                        wiki = PoiProvider.getInstance()
                                .getWikipediaEntry(mapId, cursor.getLong(0), null);
                    }
                    catch (NotAvailableException e1) {
                        Logger.e("LocalDataProvider.convertStoredEntryToBookmarkObjects - poi not found", e1);
                    }
                }

                if (poi != null) {
                    // An address is resolved only for a POI with a positive address id in column
                    // 6; otherwise address stays null.
                    if (cursor.getLong(6) > 0) {
                        address = PoiProvider.getInstance().getAddress(mapId, poi, cursor.getLong(6));
                    }
                }

                BookmarkAndPin b = null;
                if (poi != null) {
                    b = new BookmarkAndPin(poi, mapId, address);
                }
                else if (wiki != null) {
                    b = new BookmarkAndPin(wiki, mapId);
                }
                if (b != null) {
                    b.setBookmarked(cursor.getInt(1) == 1);
                    b.setPinned(cursor.getInt(5) == 1);
                    bookmarks.add(b);
                }
            }
        }
        catch (ElbedorException e) {
            Logger.e("LocalDataProvider.convertStoredEntryToBookmarkObjects", e);
            NotificationHelper.showError(null, context);
            throw new RuntimeException("Error while fetching POI", e);
        }
        finally {
            // Runs on success and failure alike, so this method always closes the cursor it was
            // given.
            cursor.close();
        }
        return bookmarks;
    }
}
