package com.foursquare.pilgrim;

import com.foursquare.api.types.Venue;

/** Stand-in for Foursquare's Pilgrim SDK (not served): a venue the user is near. */
public class NearbyVenue {
	private final Venue venue;

	public NearbyVenue(Venue venue) {
		this.venue = venue;
	}

	public Venue getVenue() {
		return venue;
	}
}
