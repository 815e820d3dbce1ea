package com.elbedor.android.lib.common.helpers;

import com.elbedor.android.lib.model.MapObject;

/** Rows that older versions of the app stored in another form. */
public final class LegacyHelper {

	private LegacyHelper() {
	}

	/** Older versions stored the saves of POIs without a name: such a save takes its POI's name. */
	public static boolean checkIfNameNeedsUpdateInHubDB(MapObject mapObject) {
		// A positive POI id means the save belongs to a POI; a null database name marks the older
		// form.
		return mapObject.getDatabaseName() == null && mapObject.getPoiId() > 0;
	}
}
