package org.mapsforge.core;

/**
 * Stand-in for the app's mapsforge 0.2 fork: distances between coordinates.
 */
public final class GeoCoordinate {
	/** Equatorial radius of the WGS84 ellipsoid in metres. */
	private static final double EQUATORIAL_RADIUS = 6378137;

	private GeoCoordinate() {
	}

	/**
	 * Great-circle distance in metres (haversine on a sphere) between two points given in
	 * microdegrees (degrees times 10^6), longitude first.
	 */
	public static double sphericalDistance(int lon1E6, int lat1E6, int lon2E6, int lat2E6) {
		double lat1 = Math.toRadians(lat1E6 / 1000000d);
		double lat2 = Math.toRadians(lat2E6 / 1000000d);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((lon2E6 - (double) lon1E6) / 1000000d);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EQUATORIAL_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
