package com.elbedor.android.lib.hub.sync;

import com.elbedor.android.lib.hub.entities.HubUserProperty;

/** Told when a sync brings a user property that is new, changed or removed. */
public interface UserPropertyChangeListener
{
	/**
	 * The property as stored after the sync.
	 */
	void onUserPropertyAdded(HubUserProperty newProperty);

	void onUserPropertyUpdated(HubUserProperty newProperty);

	/**
	 * The property as it was before the sync removed it.
	 */
	void onUserPropertyRemoved(HubUserProperty oldProperty);
}
