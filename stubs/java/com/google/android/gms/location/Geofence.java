package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' Geofence: a circle around a point, named by its request id,
 * with the transitions it reports and how long it lasts.
 */
public final class Geofence {

	public static final long NEVER_EXPIRE = -1L;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final int GEOFENCE_TRANSITION_DWELL = 4;

	private final String requestId;
	final double latitude;
	final double longitude;
	final float radius;
	final long expirationDuration;
	final int transitionTypes;

	private Geofence(Builder builder) {
		requestId = builder.requestId;
		latitude = builder.latitude;
		longitude = builder.longitude;
		radius = builder.radius;
		expirationDuration = builder.expirationDuration;
		transitionTypes = builder.transitionTypes;
	}

	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return "Geofence{" + requestId + " (" + latitude + ", " + longitude + ") r=" + radius + "}";
	}

	public static final class Builder {

		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private long expirationDuration = NEVER_EXPIRE;
		private int transitionTypes;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		/** Milliseconds from now, or NEVER_EXPIRE. */
		public Builder setExpirationDuration(long expirationDuration) {
			this.expirationDuration = expirationDuration;
			return this;
		}

		/** How long the device stays inside before a dwell: the device decides that (GeofencingApi.transition). */
		public Builder setLoiteringDelay(int loiteringDelayMs) {
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			this.transitionTypes = transitionTypes;
			return this;
		}

		/**
		 * Checks nothing, unlike Play services, which throws when the request id, region or
		 * transition types are unset.
		 */
		public Geofence build() {
			return new Geofence(this);
		}
	}
}
