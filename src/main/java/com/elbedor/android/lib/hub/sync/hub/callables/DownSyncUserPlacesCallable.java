/*
 * Downloads the user's saved places ("userplaces") into two tables, both keyed by the local place
 * id: the saved state and the note.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

/** Stores the places the user saved or unsaved on the hub, with their notes; a place the device lacks comes from the hub. */
public class DownSyncUserPlacesCallable extends HubSyncCallable
{
	public DownSyncUserPlacesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("userplaces");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		// Skipped when the place is neither stored on the device nor obtainable from the hub.
		final Long placeId = placeId(item);
		if (placeId == null)
		{
			return;
		}
		final ContentValues saved = toValues(item, "visited", "deleted");
		saved.put("_id", placeId);
		upsert(HubContract.UserPlaces.getContentUri(), findId(HubContract.UserPlaces.getContentUri(), "_id=?", placeId), saved);
		final Long noteId = findId(HubContract.UserPlaceAttributes.getContentUri(), "_id=?", placeId);
		// A note row is written when one already exists, so a cleared note overwrites it, or when
		// the item brings a non-null note; an item without a note creates no empty row.
		if (noteId != null || item.has("note") && !item.get("note").isJsonNull())
		{
			final ContentValues note = toValues(item, "note");
			note.put("_id", placeId);
			upsert(HubContract.UserPlaceAttributes.getContentUri(), noteId, note);
		}
	}
}
