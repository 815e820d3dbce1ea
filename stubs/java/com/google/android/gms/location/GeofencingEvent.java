package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GeofencingEvent: the transition that GeofencingApi.transition
 * put into the intent it sent, with the fences' request ids and the location.
 */
public final class GeofencingEvent {

	static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.transition";
	static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.request_ids";
	static final String EXTRA_LOCATION = "com.google.android.gms.location.stand_in.location";
	/** The code of an intent that holds no geofencing event. */
	public static final int ERROR_NO_EVENT = 1;

	private final Intent intent;

	private GeofencingEvent(Intent intent) {
		this.intent = intent;
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return !intent.hasExtra(EXTRA_TRANSITION);
	}

	public int getErrorCode() {
		return hasError() ? ERROR_NO_EVENT : -1;
	}

	public int getGeofenceTransition() {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public List<Geofence> getTriggeringGeofences() {
		List<Geofence> geofences = new ArrayList<>();
		for (String requestId : intent.getStringArrayListExtra(EXTRA_REQUEST_IDS)) {
			geofences.add(new Geofence.Builder().setRequestId(requestId).build());
		}
		return geofences;
	}

	public Location getTriggeringLocation() {
		return intent.getParcelableExtra(EXTRA_LOCATION);
	}
}
