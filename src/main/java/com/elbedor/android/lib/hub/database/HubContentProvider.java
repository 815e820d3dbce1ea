/*
 * Maps the hub store's content URIs onto hubdata.sqlite through HubDatabase. A path listed in
 * JOINS is read from that join. A path naming one table reads or writes that table, and a second
 * segment narrows it to the row with that _id. Each query registers its cursor for changes on the
 * queried URI, while inserts, updates and deletes notify on the table's own URI rather than the
 * URI given.
 */
package com.elbedor.android.lib.hub.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.elbedor.android.lib.db.util.SelectionBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The provider of HubContract: each table by its name and its rows by …/table/&lt;_id&gt;, the
 * joins read-only. A write notifies the observers of the table's URI.
 */
public class HubContentProvider extends ContentProvider {

	/**
	 * These are the only table names table() accepts; a path starting with anything else is
	 * rejected.
	 */
	private static final List<String> TABLES = Arrays.asList("users", "places", "userplaces", "userplaceattributes",
			"lists", "listplaces", "tags", "usertags", "messages", "usermessages", "userproperties");
	/**
	 * Keyed by the whole path, such as "places/userplaces", with the value used as the FROM
	 * clause. Only query looks here, so these paths can be read but not written.
	 */
	private static final Map<String, String> JOINS = new HashMap<>();

	static {
		JOINS.put("places/userplaces", "places LEFT JOIN userplaces ON userplaces._id = places._id "
				+ "LEFT JOIN userplaceattributes ON userplaceattributes._id = places._id");
		JOINS.put("listplaces/joined", "listplaces JOIN lists ON lists._id = listplaces.listId "
				+ "JOIN places ON places._id = listplaces.placeId");
		JOINS.put("tags/usertags", "tags LEFT JOIN usertags ON usertags.tagId = tags._id AND usertags.deleted = 0");
		JOINS.put("messages/usermessages", "messages LEFT JOIN usermessages ON usermessages._id = messages._id");
	}

	private HubDatabase database;

	@Override
	public boolean onCreate() {
		database = new HubDatabase(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A path such as places/5 is not a key here, so it falls back to the places table with
		// _id=5.
		String join = JOINS.get(TextUtils.join("/", uri.getPathSegments()));
		SelectionBuilder builder = join != null ? new SelectionBuilder().table(join) : tableBuilder(uri);
		Cursor cursor = builder.where(selection, selectionArgs).query(database.getReadableDatabase(), projection, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		long id = database.getWritableDatabase().insertOrThrow(table, null, values);
		notifyChange(table);
		return ContentUris.withAppendedId(HubContract.uri(table), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = tableBuilder(uri).where(selection, selectionArgs).update(database.getWritableDatabase(), values);
		// Observers are notified only when at least one row changed.
		if (rows > 0) {
			notifyChange(table(uri));
		}
		return rows;
	}

	/** Rows are flagged deleted by update, so that the deletion is synced; this removes them for good (e.g. on logout). */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rows = tableBuilder(uri).where(selection, selectionArgs).delete(database.getWritableDatabase());
		notifyChange(table(uri));
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private SelectionBuilder tableBuilder(Uri uri) {
		SelectionBuilder builder = new SelectionBuilder().table(table(uri));
		List<String> segments = uri.getPathSegments();
		// parseId reads the last segment as a number, so a non-numeric segment throws
		// NumberFormatException.
		return segments.size() == 2 ? builder.where("_id=?", String.valueOf(ContentUris.parseId(uri))) : builder;
	}

	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Accepts one or two segments whose first is a listed table. No segments, three or more,
		// or an unknown table all throw.
		if (segments.isEmpty() || segments.size() > 2 || !TABLES.contains(segments.get(0))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return segments.get(0);
	}

	private void notifyChange(String table) {
		getContext().getContentResolver().notifyChange(HubContract.uri(table), null);
	}
}
