package com.foursquare.pilgrim;

/** Stand-in for Foursquare's Pilgrim SDK (not served): the user is at a place. */
public class PilgrimSdkPlaceNotification {
	private final CurrentPlace currentPlace;

	public PilgrimSdkPlaceNotification(CurrentPlace currentPlace) {
		this.currentPlace = currentPlace;
	}

	public CurrentPlace getCurrentPlace() {
		return currentPlace;
	}
}
