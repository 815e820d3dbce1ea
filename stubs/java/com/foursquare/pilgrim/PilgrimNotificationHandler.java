package com.foursquare.pilgrim;

import android.content.Context;

/** Stand-in for Foursquare's Pilgrim SDK (not served): told of the places the user is at or near. */
public abstract class PilgrimNotificationHandler {

	public void handlePlaceNotification(Context context, PilgrimSdkPlaceNotification notification) {
	}

	public void handleNearbyNotification(Context context, PilgrimSdkNearbyNotification notification) {
	}
}
