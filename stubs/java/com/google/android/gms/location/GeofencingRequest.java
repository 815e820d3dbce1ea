package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' GeofencingRequest: the geofences to add. */
public final class GeofencingRequest {

	public static final int INITIAL_TRIGGER_EXIT = 2;
	public static final int INITIAL_TRIGGER_DWELL = 4;

	final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public static final class Builder {

		private final List<Geofence> geofences = new ArrayList<>();

		/** Whether a device already inside reports at once: the device decides that (GeofencingApi.transition). */
		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		public Builder addGeofence(Geofence geofence) {
			geofences.add(geofence);
			return this;
		}

		public Builder addGeofences(List<Geofence> geofences) {
			this.geofences.addAll(geofences);
			return this;
		}

		/**
		 * This builds with no geofences, where Play services throws IllegalArgumentException.
		 */
		public GeofencingRequest build() {
			return new GeofencingRequest(new ArrayList<>(geofences));
		}
	}
}
