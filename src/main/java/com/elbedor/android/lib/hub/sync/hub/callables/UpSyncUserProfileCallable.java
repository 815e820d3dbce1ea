package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Sends the user's name and e-mail address when they changed on the device. */
public class UpSyncUserProfileCallable extends HubSyncCallable
{
	public UpSyncUserProfileCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		// Only name and email are sent. Since no hubId column is selected, nothing of the answer
		// is stored.
		uploadRows("profile", HubContract.Users.getContentUri(), HubContract.Users.getContentUri(), "users", null, "_id", "modifyDate", "name", "email");
		return null;
	}
}
