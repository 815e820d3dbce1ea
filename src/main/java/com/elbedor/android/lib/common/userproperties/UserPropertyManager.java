/*
 * Reads and writes the user's properties in the hub's local store through the app's
 * ContentResolver, using one shared instance made on first use. A lookup returns the first row for
 * the key that is not flagged deleted, and a write passes the property to its own persist.
 */
package com.elbedor.android.lib.common.userproperties;

import android.content.ContentResolver;
import android.database.Cursor;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

/** The user's properties in the hub's local store, by key (deleted ones left out). */
public class UserPropertyManager {

	private static UserPropertyManager instance;

	private final ContentResolver resolver;

	private UserPropertyManager(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized UserPropertyManager getInstance() {
		if (instance == null) {
			instance = new UserPropertyManager(CityMaps2GoApplication.get().getContentResolver());
		}
		return instance;
	}

	/** Null when the user has no such property. */
	public HubUserProperty get(String key) {
		// The key is bound as a selection argument; if several live rows share it, the cursor's
		// first row wins.
		Cursor c = resolver.query(HubContract.UserProperties.getContentUri(), HubUserProperty.PROJECTION, "key=? AND deleted=0",
				new String[] { key }, null);
		try {
			return c.moveToFirst() ? new HubUserProperty(c) : null;
		} finally {
			c.close();
		}
	}

	public boolean has(String key) {
		return get(key) != null;
	}

	public void insertOrUpdate(HubUserProperty property) {
		property.persist(resolver);
	}
}
