/*
 * Collects the user places whose saved state or note changed since their last sync and uploads
 * them in one batch. It then marks both the saved-place row and the attribute row as synced, using
 * the modify dates read in the same pass.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentUris;
import android.database.Cursor;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Sends the places the user saved or unsaved, and changed notes, once the place has a unique id or hub id. */
public class UpSyncUserPlacesCallable extends HubSyncCallable
{
	/**
	 * A missing userplaces row reads as deleted and not visited, and a missing modify date reads
	 * as -1. Columns from index 3 on are passed to toItem.
	 */
	private static final String[] COLUMNS = { "places._id", "COALESCE(userplaces.modifyDate, -1)", "COALESCE(userplaceattributes.modifyDate, -1)",
			"places.uniqueId", "places.hubId AS placeHubId", "COALESCE(userplaces.visited, 0) AS visited",
			"COALESCE(userplaces.deleted, 1) AS deleted", "userplaceattributes.note AS note" };

	public UpSyncUserPlacesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		final List<JsonObject> items = new ArrayList<>();
		final List<long[]> rows = new ArrayList<>();
		// A place is picked only when one of its two rows changed and the place has a unique id or
		// a hub id.
		final Cursor c = cr.query(HubContract.Places.buildUserPlacesUri(), COLUMNS,
				"(userplaces.modifyDate > userplaces.syncDate OR userplaceattributes.modifyDate > userplaceattributes.syncDate)"
						+ " AND (places.uniqueId IS NOT NULL OR places.hubId IS NOT NULL)", null, null);
		try
		{
			while (c.moveToNext())
			{
				// The place id and both modify dates are kept apart from the item, so each row is
				// later marked with the dates read with it.
				rows.add(new long[] { c.getLong(0), c.getLong(1), c.getLong(2) });
				items.add(toItem(c, 3));
			}
		}
		finally
		{
			c.close();
		}
		// When no row matched, nothing is uploaded or marked.
		if (!items.isEmpty())
		{
			upload("userplaces", items);
			for (final long[] row : rows)
			{
				// The saved-place row and the attribute row are marked separately, each with its
				// own date; a date that was absent is passed as -1.
				markSynced(ContentUris.withAppendedId(HubContract.UserPlaces.getContentUri(), row[0]), row[1]);
				markSynced(HubContract.UserPlaceAttributes.buildUri(row[0]), row[2]);
			}
		}
		return null;
	}
}
