/*
 * Downloads the user's lists ("lists") and upserts each one, matched by its hub id.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

/** Stores the user's lists that changed on the hub. */
public class DownSyncListsCallable extends HubSyncCallable
{
	public DownSyncListsCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("lists");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		final ContentValues values = toValues(item, "hubId", "name", "type", "icon", "color", "boundaryId", "deleted");
		// The boundary id has just come from the hub, so its dirty flag is cleared.
		values.put("boundaryIdDirty", 0);
		upsert(HubContract.Lists.getContentUri(), findId(HubContract.Lists.getContentUri(), "hubId=?", getLong(item, "hubId")), values);
	}
}
