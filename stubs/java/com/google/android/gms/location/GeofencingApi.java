package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' geofencing: keeps the geofences added (a fence replaces the
 * one of the same request id) with the intent to send for them. The device's side, finding that it
 * has dwelt in, entered or left fences, is transition(): it sends each intent with the event.
 */
public class GeofencingApi {

	private static final class Added {
		final Geofence geofence;
		final PendingIntent intent;
		final Context context;
		final long expiresAt;

		Added(Geofence geofence, PendingIntent intent, Context context) {
			this.geofence = geofence;
			this.intent = intent;
			this.context = context;
			expiresAt = geofence.expirationDuration == Geofence.NEVER_EXPIRE ? Long.MAX_VALUE
					: SystemClock.elapsedRealtime() + geofence.expirationDuration;
		}
	}

	private final Map<String, Added> added = new LinkedHashMap<>();

	GeofencingApi() {
	}

	/**
	 * There is no permission check, unlike Play services, which throws SecurityException without
	 * location permission. The status is always success.
	 */
	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
		for (Geofence geofence : request.geofences) {
			added.put(geofence.getRequestId(), new Added(geofence, intent, client.getContext()));
		}
		return new PendingResult<>(Status.SUCCESS);
	}

	/**
	 * The device at this location has made the transition (enter, dwell: inside; exit: outside) for
	 * the unexpired fences that report it; each of their intents is sent once, with those fences.
	 */
	public void transition(Location location, int transition) throws PendingIntent.CanceledException {
		Map<PendingIntent, ArrayList<String>> triggered = new LinkedHashMap<>();
		List<Added> senders = new ArrayList<>();
		synchronized (this) {
			float[] meters = new float[1];
			for (Added fence : added.values()) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), fence.geofence.latitude, fence.geofence.longitude, meters);
				boolean inside = meters[0] <= fence.geofence.radius;
				if ((fence.geofence.transitionTypes & transition) != 0 && fence.expiresAt > SystemClock.elapsedRealtime()
						&& inside == (transition != Geofence.GEOFENCE_TRANSITION_EXIT)) {
					if (!triggered.containsKey(fence.intent)) {
						triggered.put(fence.intent, new ArrayList<>());
						senders.add(fence);
					}
					triggered.get(fence.intent).add(fence.geofence.getRequestId());
				}
			}
		}
		for (Added sender : senders) {
			sender.intent.send(sender.context, 0, new Intent()
					.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
					.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, triggered.get(sender.intent))
					.putExtra(GeofencingEvent.EXTRA_LOCATION, location));
		}
	}
}
