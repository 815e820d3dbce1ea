/*
 * Uploads the changed rows of the user-messages table through the shared uploadRows path, with no
 * extra selection.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Sends the user's changed states of Discover messages (seen, liked). */
public class UpSyncUserMessagesCallable extends HubSyncCallable
{
	public UpSyncUserMessagesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		// The local _id is selected twice, once plainly and once under the name id.
		uploadRows("usermessages", HubContract.UserMessages.getContentUri(), HubContract.UserMessages.getContentUri(), "usermessages", null,
				"_id", "modifyDate", "_id AS id", "seenOn", "liked", "deliveryTrigger", "deleted");
		return null;
	}
}
