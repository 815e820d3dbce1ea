package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Sends the user's own places (dropped pins, addresses) that changed; the hub gives new ones their hub ids. */
public class UpSyncPrivatePlacesCallable extends HubSyncCallable
{
	public UpSyncPrivatePlacesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		// Only non-POI places are sent. hubId is selected so a new place stores the hub id that
		// answers it. "places" prefixes the date columns.
		uploadRows("privateplaces", HubContract.Places.getContentUri(), HubContract.Places.getContentUri(), "places", "type != 'POI'",
				"_id", "modifyDate", "hubId", "type", "name", "latitude", "longitude", "locationDescription", "locationDescriptionGlobal",
				"offlineCategoryId", "onlineCategoryIds", "deleted");
		return null;
	}
}
