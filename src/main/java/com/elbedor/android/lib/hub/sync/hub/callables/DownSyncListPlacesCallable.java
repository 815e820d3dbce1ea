/*
 * Downloads the lists' place memberships ("listplaces") and stores each as a row that links a
 * local list id to a local place id.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

/** Stores the places put in or taken out of lists on the hub; a place the device lacks comes from the hub. */
public class DownSyncListPlacesCallable extends HubSyncCallable
{
	public DownSyncListPlacesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("listplaces");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		// The hub names the list by its hub id; an item whose list or place is not found locally
		// is skipped, and it does not come again, because download() still keeps the hub's time.
		final Long listId = findId(HubContract.Lists.getContentUri(), "hubId=?", getLong(item, "listHubId"));
		final Long placeId = placeId(item);
		if (listId == null || placeId == null)
		{
			return;
		}
		final ContentValues values = toValues(item, "hubId", "deleted");
		values.put("listId", listId);
		values.put("placeId", placeId);
		// Falls back to the list and place pair, so a membership made on the device that has no
		// hubId yet is updated instead of inserted a second time.
		Long localId = findId(HubContract.ListPlaces.getContentUri(), "hubId=?", getLong(item, "hubId"));
		if (localId == null)
		{
			localId = findId(HubContract.ListPlaces.getContentUri(), "listId=? AND placeId=?", listId, placeId);
		}
		upsert(HubContract.ListPlaces.getContentUri(), localId, values);
	}
}
