/*
 * Uploads the changed rows of the user-properties table through the shared uploadRows path, with
 * no extra selection.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Sends the user's properties that changed on the device. */
public class UpSyncUserPropertiesCallable extends HubSyncCallable
{
	public UpSyncUserPropertiesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		// Both value columns are sent, together with the key and the deleted flag.
		uploadRows("userproperties", HubContract.UserProperties.getContentUri(), HubContract.UserProperties.getContentUri(), "userproperties", null,
				"_id", "modifyDate", "key", "stringValue", "numberValue", "deleted");
		return null;
	}
}
