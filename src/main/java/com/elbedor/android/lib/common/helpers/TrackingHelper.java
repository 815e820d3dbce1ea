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

	/** The number of saved places, exact up to 10, else in buckets: "11-15" … "46-50", "51-60" … "91-100", "101-200", "more than 200". */
	public static String getGlobalSaveCountString(ContentResolver cr) {
		int saves = Math.max(0, PlaceFactory.queryGlobalSaveCount(cr));
		if (saves <= 10) {
			return Integer.toString(saves);
		} else if (saves <= 100) {
			int size = saves <= 50 ? 5 : 10;
			int from = (saves - 1) / size * size + 1;
			return from + "-" + (from + size - 1);
		} else if (saves <= 200) {
			return "101-200";
		}
		return "more than 200";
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
