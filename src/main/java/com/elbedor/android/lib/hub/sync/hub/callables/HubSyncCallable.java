package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.SyncRequest;
import com.elbedor.android.lib.hub.responses.SyncResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.poi.entities.Place;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A step of the hub sync: it sends the rows of one kind that changed on the device (modifyDate
 * newer than syncDate) to the hub, or stores those that changed on the hub since the hub time of
 * its last download. Rows travel as JSON objects named like their columns; rows of other tables
 * are named by their hub ids (places by unique id or hub id). A downloaded row does not overwrite
 * a local change that is not sent yet.
 */
abstract class HubSyncCallable implements Callable<Void>
{
	protected final SyncContext syncContext;
	protected final ContentResolver cr;
	protected final ElbedorHub hub;

	HubSyncCallable(final SyncContext syncContext)
	{
		this.syncContext = syncContext;
		this.cr = syncContext.getContentResolver();
		this.hub = ElbedorHub.getInstance();
	}

	/** Sends the items of a kind; the hub answers them in the same order, with their hub ids. */
	List<JsonObject> upload(final String kind, final List<JsonObject> items) throws Exception
	{
		final RequestFuture<SyncResponse> future = RequestFuture.newFuture();
		return hub.queryAndWait(new SyncRequest(kind, items, future, future), future).getItems();
	}

	/**
	 * Sends the changed rows of a table: columns[0] is its _id, columns[1] its modifyDate, the
	 * others (under their names or aliases) make the item. A hubId the hub answers is stored.
	 */
	void uploadRows(final String kind, final Uri queryUri, final Uri tableUri, final String table, final String selection, final String... columns) throws Exception
	{
		final List<JsonObject> items = new ArrayList<>();
		final List<long[]> rows = new ArrayList<>();
		// The table name prefixes modifyDate and syncDate so that joined queries resolve them. An
		// extra selection is added with AND.
		final Cursor c = cr.query(queryUri, columns, table + ".modifyDate > " + table + ".syncDate" + (selection != null ? " AND " + selection : ""), null, null);
		try
		{
			while (c.moveToNext())
			{
				// _id and modifyDate are kept apart from the item, so the row can later be marked
				// synced at the modifyDate read here.
				rows.add(new long[] { c.getLong(0), c.getLong(1) });
				// The item starts at column 2, so _id and modifyDate are not sent.
				items.add(toItem(c, 2));
			}
		}
		finally
		{
			c.close();
		}
		// When nothing changed, no request is made.
		if (items.isEmpty())
		{
			return;
		}
		final List<JsonObject> answers = upload(kind, items);
		// Answers are matched to rows by position, so items, rows and answers must keep the same
		// order.
		for (int i = 0; i < rows.size(); i++)
		{
			final Uri row = ContentUris.withAppendedId(tableUri, rows.get(i)[0]);
			// toItem adds a null column as JSON null, so any kind that selects hubId has the key
			// even for a new row.
			if (items.get(i).has("hubId"))
			{
				final ContentValues hubId = new ContentValues();
				hubId.put("hubId", answers.get(i).get("hubId").getAsLong());
				cr.update(row, hubId, null, null);
			}
			markSynced(row, rows.get(i)[1]);
		}
	}

	/** Marks the row synced, unless it changed since it was read. */
	void markSynced(final Uri row, final long modifyDate)
	{
		final ContentValues synced = new ContentValues();
		synced.put("syncDate", modifyDate);
		// The update only matches while modifyDate still equals the value read. For example, if
		// the row was read at 1000 and edited to 1005 during the upload, nothing matches. The row
		// stays newer than syncDate and goes up on the next run.
		cr.update(row, synced, "modifyDate=?", new String[] { String.valueOf(modifyDate) });
	}

	/** Gets the items of a kind that changed on the hub since the last download, stores each, then keeps the hub's time. */
	void download(final String kind) throws Exception
	{
		final SharedPreferences state = hub.getSyncPreferences();
		final RequestFuture<SyncResponse> future = RequestFuture.newFuture();
		// A kind never downloaded has no stored time, so it asks from 0, which means everything.
		final SyncResponse response = hub.queryAndWait(new SyncRequest(kind, state.getLong(kind, 0), future, future), future);
		for (final JsonObject item : response.getItems())
		{
			// A cancelled download returns before the hub's time is saved. The next run asks again
			// from the old time, and items already stored are upserted again.
			if (syncContext.isCancellationRequested())
			{
				return;
			}
			store(item);
		}
		// Saved only after every item is stored. The hub's own time is what the next request
		// sends, not the device's.
		state.edit().putLong(kind, response.getServerTime()).apply();
	}

	/** Stores an item that download() got. */
	void store(final JsonObject item) throws Exception
	{
		// Only the download callables override this.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " downloads nothing");
	}

	/** Inserts the row, or updates the stored one (localId) unless it has changes not sent yet; marked synced at the sync's time. */
	void upsert(final Uri tableUri, final Long localId, final ContentValues values)
	{
		// Setting modifyDate equal to syncDate keeps the stored row from counting as a local
		// change to upload.
		final long now = syncContext.getNow().getTime();
		values.put("modifyDate", now);
		values.put("syncDate", now);
		if (localId == null)
		{
			values.put("createDate", now);
			cr.insert(tableUri, values);
		}
		else
		{
			// "modifyDate <= syncDate" skips a row with a change not sent yet. The hub's version
			// is dropped and the local change goes up later. A localId that matches no row inserts
			// nothing.
			cr.update(ContentUris.withAppendedId(tableUri, localId), values, "modifyDate <= syncDate", null);
		}
	}

	/** The _id of the first row of the table that matches, or null. */
	Long findId(final Uri tableUri, final String selection, final Object... args)
	{
		final String[] selectionArgs = new String[args.length];
		for (int i = 0; i < args.length; i++)
		{
			// Each argument is passed as text. A null argument becomes the text "null".
			selectionArgs[i] = String.valueOf(args[i]);
		}
		final Cursor c = cr.query(tableUri, new String[] { "_id" }, selection, selectionArgs, null);
		try
		{
			// When several rows match, only the first one's _id is returned.
			return c.moveToFirst() ? c.getLong(0) : null;
		}
		finally
		{
			c.close();
		}
	}

	/** The local id of the item's place (uniqueId, placeHubId), brought from the hub if need be; null if there is none. */
	Long placeId(final JsonObject item)
	{
		final Place place = syncContext.getPersistedPlace(getLong(item, "uniqueId"), getLong(item, "placeHubId"));
		return place != null ? place.getId() : null;
	}

	static Long getLong(final JsonObject item, final String name)
	{
		final JsonElement value = item.get(name);
		// A missing key and a JSON null both give null.
		return value == null || value.isJsonNull() ? null : value.getAsLong();
	}

	/** The columns of the cursor from this index on, as JSON. */
	static JsonObject toItem(final Cursor c, final int first)
	{
		final JsonObject item = new JsonObject();
		for (int i = first; i < c.getColumnCount(); i++)
		{
			switch (c.getType(i))
			{
				case Cursor.FIELD_TYPE_INTEGER:
					item.addProperty(c.getColumnName(i), c.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					item.addProperty(c.getColumnName(i), c.getDouble(i));
					break;
				// A null column is still sent, as JSON null, so the key is present.
				case Cursor.FIELD_TYPE_NULL:
					item.add(c.getColumnName(i), JsonNull.INSTANCE);
					break;
				default:
					item.addProperty(c.getColumnName(i), c.getString(i));
			}
		}
		return item;
	}

	/** The item's values of these columns (those it has); lists are stored comma-separated. */
	static ContentValues toValues(final JsonObject item, final String... columns)
	{
		final ContentValues values = new ContentValues();
		for (final String column : columns)
		{
			final JsonElement value = item.get(column);
			// A key the item lacks is left out, so that column keeps its stored value. A JSON null
			// clears it instead.
			if (value == null)
			{
				continue;
			}
			if (value.isJsonNull())
			{
				values.putNull(column);
			}
			else if (value.isJsonArray())
			{
				final StringBuilder joined = new StringBuilder();
				for (final JsonElement element : (JsonArray) value)
				{
					// For example, [3, 7] is stored as "3,7", and an empty array as "".
					joined.append(joined.length() > 0 ? "," : "").append(element.getAsString());
				}
				values.put(column, joined.toString());
			}
			else if (((JsonPrimitive) value).isBoolean())
			{
				// Booleans are stored as 1 or 0.
				values.put(column, value.getAsBoolean() ? 1 : 0);
			}
			else if (((JsonPrimitive) value).isNumber())
			{
				final Number number = value.getAsNumber();
				// The number's text decides the type: 2.5 is stored as a double, 2 as a long.
				if (number.toString().contains("."))
				{
					values.put(column, number.doubleValue());
				}
				else
				{
					values.put(column, number.longValue());
				}
			}
			else
			{
				values.put(column, value.getAsString());
			}
		}
		return values;
	}
}
