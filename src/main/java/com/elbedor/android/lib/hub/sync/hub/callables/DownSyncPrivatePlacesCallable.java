/*
 * Downloads the user's private places ("privateplaces") and upserts each into the places table by
 * hub id; a place whose hubId matches no row is inserted as new.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

/** Stores the user's own places that changed on the hub. */
public class DownSyncPrivatePlacesCallable extends HubSyncCallable
{
	public DownSyncPrivatePlacesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("privateplaces");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		// If onlineCategoryIds arrives as a JSON array, toValues stores it comma-separated.
		upsert(HubContract.Places.getContentUri(), findId(HubContract.Places.getContentUri(), "hubId=?", getLong(item, "hubId")),
				toValues(item, "hubId", "type", "name", "latitude", "longitude", "locationDescription", "locationDescriptionGlobal",
						"offlineCategoryId", "onlineCategoryIds", "deleted"));
	}
}
