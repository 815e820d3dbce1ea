package com.elbedor.android.lib.common.helpers;

import android.content.ContentResolver;
import android.location.Location;

import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.entities.PlaceFactory;

import java.util.Collections;
import java.util.List;

/** Events that more than one screen or service tracks. */
public class TrackingHelper {

	/** The number of saved places. */
	public static String getGlobalSaveCountString(ContentResolver cr) {
		return Integer.toString(PlaceFactory.queryGlobalSaveCount(cr));
	}

	/** A location of the user's background tracking; it goes to the hub alone. */
	public static void trackLocation(Location location) {
		TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Location",
				"latitude", location.getLatitude(),
				"longitude", location.getLongitude(),
				"accuracy", location.hasAccuracy() ? location.getAccuracy() : null,
				"fix_time", location.getTime());
	}

	public static void trackUnsave(ContentResolver cr, Place place, HubList list, String cameFrom) {
		// A single list is reported as number_of_lists 1.
		trackUnsave(cr, place, Collections.singletonList(list), cameFrom);
	}

	/** The place was removed from the lists. */
	public static void trackUnsave(ContentResolver cr, Place place, List<HubList> lists, String cameFrom) {
		TrackingManager.getInstance().tagEvent("POI_unsave",
				"unsave_channel", cameFrom,
				"place_type", place.getType(),
				"number_of_lists", lists.size(),
				"still_saved", place.isSaved(cr));
	}
}
