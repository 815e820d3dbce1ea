/*
 * Handles two kinds of notifications from the Foursquare Pilgrim SDK and forwards venue ids to
 * TrackingManager with the HUB_ONLY target. A place notification tags at most one event, for the
 * current venue. A nearby notification tags up to three events, each numbered by its index. Nulls
 * anywhere along the notification, place and venue chain are skipped rather than dereferenced, and
 * the items found are also logged.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.Context;

import com.foursquare.api.types.Venue;
import com.foursquare.pilgrim.CurrentPlace;
import com.foursquare.pilgrim.NearbyVenue;
import com.foursquare.pilgrim.PilgrimNotificationHandler;
import com.foursquare.pilgrim.PilgrimSdkNearbyNotification;
import com.foursquare.pilgrim.PilgrimSdkPlaceNotification;
import com.elbedor.android.lib.Logger;

import java.util.List;

public class FoursquarePilgrimListener extends PilgrimNotificationHandler {
    @Override
    public void handlePlaceNotification(Context context, PilgrimSdkPlaceNotification notification) {

        if (notification != null) {
            CurrentPlace currentPlace = notification.getCurrentPlace();
            if (currentPlace != null) {
                Venue venue = currentPlace.getVenue();
                if (venue != null) {
                    TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Fsq_pilgrim_handle_place_notification", "venue_id", venue.getId());
                }
                // This log runs even when the venue is null, so the log can show a place without a
                // venue and without a tagged event.
                Logger.i("FoursquarePilgrimListener.handlePlaceNotification", "currentPlace=" + currentPlace + ",\nvenue=" + venue);
            }
        }
    }

    @Override
    public void handleNearbyNotification(Context context, PilgrimSdkNearbyNotification notification) {
        if (notification != null) {
            List<NearbyVenue> nearbyVenues = notification.getNearbyPlaces();
            if (nearbyVenues != null) {
                // The counter advances only when an event is tagged, so venue_index counts tagged
                // venues rather than positions in the list.
                int eventCounter = 0;
                for (NearbyVenue nearbyVenue : nearbyVenues) {
                    if (nearbyVenue != null) {
                        Venue venue = nearbyVenue.getVenue();
                        if (venue != null) {
                            // Example: for entries [A, entry with null venue, B, C, D], A gets
                            // index 0, B gets 1 and C gets 2, and D is not tagged because the cap
                            // of three is reached.
                            if (eventCounter < 3) {
                                TrackingManager.getInstance().tagEventWithTarget(TrackingManager.TrackingTarget.HUB_ONLY, "Fsq_pilgrim_handle_nearby_notification", "venue_id", venue.getId(), "venue_index", eventCounter);
                                eventCounter++;
                            }
                        }
                        // Logging sits outside the cap, so every non-null nearby entry is logged,
                        // including those past the third.
                        Logger.i("FoursquarePilgrimListener.handleNearbyNotification", "venue=" +venue);
                    }
                }
            }
        }
    }
}
