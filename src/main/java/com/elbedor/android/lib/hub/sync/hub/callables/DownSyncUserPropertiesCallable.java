/*
 * Downloads the user's properties ("userproperties") and upserts each by key. It compares what
 * UserPropertyManager returns for the key before and after the write, and tells the sync's
 * listener whether the property was added, updated or removed.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.elbedor.android.lib.hub.sync.UserPropertyChangeListener;
import com.google.gson.JsonObject;

/** Stores the user's properties that changed on the hub, and tells the sync's listener which came, changed or went. */
public class DownSyncUserPropertiesCallable extends HubSyncCallable
{
	public DownSyncUserPropertiesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("userproperties");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		final String key = item.get("key").getAsString();
		// Read before the write, so this holds the property as it was.
		final HubUserProperty old = UserPropertyManager.getInstance().get(key);
		upsert(HubContract.UserProperties.getContentUri(), findId(HubContract.UserProperties.getContentUri(), "key=?", key),
				toValues(item, "key", "stringValue", "numberValue", "deleted"));
		final HubUserProperty stored = UserPropertyManager.getInstance().get(key);
		final UserPropertyChangeListener listener = syncContext.getUserPropertyChangeListener();
		// No old value and a stored one means added; an old value and none after means removed;
		// both present means updated, even when nothing changed; neither present calls nothing.
		if (old == null && stored != null)
		{
			listener.onUserPropertyAdded(stored);
		}
		else if (old != null && stored == null)
		{
			listener.onUserPropertyRemoved(old);
		}
		else if (stored != null)
		{
			listener.onUserPropertyUpdated(stored);
		}
	}
}
