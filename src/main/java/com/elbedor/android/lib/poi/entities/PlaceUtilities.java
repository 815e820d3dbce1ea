package com.elbedor.android.lib.poi.entities;

import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.ui.activities.PoiActivity;

/** Tracking of what the user does with places. */
public final class PlaceUtilities {

	private PlaceUtilities() {
	}

	/**
	 * The place was saved to the list: from which channel and place screen, for which Discover
	 * message (0 for none), and whether its note was written before.
	 */
	public static void tagSaveEvent(Place place, String saveChannel, PoiActivity.ScreenSource poiScreenSource, long messageId,
			boolean noteEditedPriorToSaving, HubList list) {
		TrackingManager.getInstance().tagEvent("POI_save", list.getTrackingParams(),
				"save_channel", saveChannel,
				"place_type", place.getType(),
				"poi_screen_source", poiScreenSource,
				"message_id", messageId != 0 ? messageId : null,
				"note_edited_prior_to_saving", noteEditedPriorToSaving);
	}
}
