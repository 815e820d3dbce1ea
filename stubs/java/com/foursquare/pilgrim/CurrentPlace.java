package com.foursquare.pilgrim;

import com.foursquare.api.types.Venue;

/** Stand-in for Foursquare's Pilgrim SDK (not served): a venue the user is at. */
public class CurrentPlace {
	private final Venue venue;

	public CurrentPlace(Venue venue) {
		this.venue = venue;
	}

	public Venue getVenue() {
		return venue;
	}
}
