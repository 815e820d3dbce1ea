/*
 * Downloads the user's tag selections ("usertags") and upserts each by tag id, so an item updates
 * the row of its tag when there is one; deselections come as the deleted flag.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

/** Stores the user's selections of Discover tags that changed on the hub. */
public class DownSyncUserTagsCallable extends HubSyncCallable
{
	public DownSyncUserTagsCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("usertags");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		upsert(HubContract.UserTags.getContentUri(), findId(HubContract.UserTags.getContentUri(), "tagId=?", getLong(item, "tagId")),
				toValues(item, "tagId", "deleted"));
	}
}
