package com.foursquare.api.types;

/** Stand-in for Foursquare's Pilgrim SDK (not served): a venue by its Foursquare id. */
public class Venue {
	private final String id;

	public Venue(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
