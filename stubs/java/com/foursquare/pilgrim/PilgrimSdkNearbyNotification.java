package com.foursquare.pilgrim;

import java.util.List;

/** Stand-in for Foursquare's Pilgrim SDK (not served): the user is near some venues. */
public class PilgrimSdkNearbyNotification {
	private final List<NearbyVenue> nearbyPlaces;

	public PilgrimSdkNearbyNotification(List<NearbyVenue> nearbyPlaces) {
		this.nearbyPlaces = nearbyPlaces;
	}

	public List<NearbyVenue> getNearbyPlaces() {
		return nearbyPlaces;
	}
}
