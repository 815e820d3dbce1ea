/*
 * Uploads the changed rows of the user-tags table through the shared uploadRows path, with no
 * extra selection.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Sends the user's changed selections of Discover tags. */
public class UpSyncUserTagsCallable extends HubSyncCallable
{
	public UpSyncUserTagsCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		// Each item carries only the tag id and the deleted flag.
		uploadRows("usertags", HubContract.UserTags.getContentUri(), HubContract.UserTags.getContentUri(), "usertags", null,
				"_id", "modifyDate", "tagId", "deleted");
		return null;
	}
}
