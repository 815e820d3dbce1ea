package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Sends the user's lists that changed; the hub gives new ones their hub ids. */
public class UpSyncListsCallable extends HubSyncCallable
{
	public UpSyncListsCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		// Lists are read from and marked synced in the same table. hubId is sent, null for a new
		// list, so the hub id the hub answers is stored.
		uploadRows("lists", HubContract.Lists.getContentUri(), HubContract.Lists.getContentUri(), "lists", null,
				"_id", "modifyDate", "hubId", "name", "type", "icon", "color", "boundaryId", "deleted");
		return null;
	}
}
