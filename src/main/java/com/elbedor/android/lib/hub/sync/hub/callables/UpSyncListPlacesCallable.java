package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Sends the places put in or taken out of lists, once their list and place have hub ids. */
public class UpSyncListPlacesCallable extends HubSyncCallable
{
	public UpSyncListPlacesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		// A row whose list has no hub id yet, or whose place has neither a unique id nor a hub id,
		// is not selected. It stays unsynced until a later run finds those ids.
		uploadRows("listplaces", HubContract.ListPlaces.buildJoinedUri(), HubContract.ListPlaces.getContentUri(), "listplaces",
				"lists.hubId IS NOT NULL AND (places.uniqueId IS NOT NULL OR places.hubId IS NOT NULL)",
				"listplaces._id", "listplaces.modifyDate", "listplaces.hubId", "lists.hubId AS listHubId", "places.uniqueId",
				"places.hubId AS placeHubId", "listplaces.deleted");
		return null;
	}
}
