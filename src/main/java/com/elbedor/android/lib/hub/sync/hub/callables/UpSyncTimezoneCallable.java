/*
 * Reads the device's current time-zone ID and compares it with the one kept in the hub's sync
 * preferences. It uploads the zone as a single item only when the two differ.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.SharedPreferences;

import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.TimeZone;

/** Tells the hub the device's time zone when it is not the one last sent. */
public class UpSyncTimezoneCallable extends HubSyncCallable
{
	public UpSyncTimezoneCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		final String timezone = TimeZone.getDefault().getID();
		final SharedPreferences state = hub.getSyncPreferences();
		// A first run finds no stored value, so the comparison with null fails and the zone is
		// sent.
		if (!timezone.equals(state.getString("timezone", null)))
		{
			final JsonObject item = new JsonObject();
			item.addProperty("timezone", timezone);
			upload("timezone", Collections.singletonList(item));
			// The zone is stored only after upload returns, so a throwing upload leaves a mismatch
			// and the next run sends the zone again.
			state.edit().putString("timezone", timezone).apply();
		}
		return null;
	}
}
