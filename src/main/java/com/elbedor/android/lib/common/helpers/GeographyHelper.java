package com.elbedor.android.lib.common.helpers;

import android.util.Pair;

/**
 * Static geometry on the earth: great-circle distances and the spherical Mercator projection
 * (the one of web map tiles). Arguments take the longitude before the latitude where both are
 * given, as the map boundaries (left/top = longitude/latitude) store them.
 */
public final class GeographyHelper {

	/** Mean radius of the earth in metres, used for distances. */
	private static final double EARTH_RADIUS_METERS = 6371008.8;

	/** Equatorial radius in metres, the sphere of the spherical Mercator projection. */
	private static final double MERCATOR_RADIUS_METERS = 6378137.0;

	private GeographyHelper() {
	}

	/**
	 * Great-circle distance in metres between two points given in micro-degrees (degrees × 10^6).
	 */
	public static double sphericalDistance(int lon1E6, int lat1E6, int lon2E6, int lat2E6) {
		// Division by the double 1e6 keeps the fraction: 52520000 becomes 52.52°.
		return sphericalDistance(lon1E6 / 1e6, lat1E6 / 1e6, lon2E6 / 1e6, lat2E6 / 1e6);
	}

	/**
	 * Great-circle distance in metres between two points given in degrees (haversine formula).
	 */
	public static double sphericalDistance(double lon1, double lat1, double lon2, double lat2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lon2 - lon1);

		double sinHalfDPhi = Math.sin(dPhi / 2);
		double sinHalfDLambda = Math.sin(dLambda / 2);
		// The haversine form stays accurate for short distances, where an arccos form loses
		// precision.
		double a = sinHalfDPhi * sinHalfDPhi + Math.cos(phi1) * Math.cos(phi2) * sinHalfDLambda * sinHalfDLambda;
		// Rounding can push a slightly above 1 for antipodal points.
		a = Math.min(1.0, a);
		// Example: one degree of longitude along the equator is about 111195 m.
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
	}

	/**
	 * Spherical Mercator coordinates in metres: first = x (east), second = y (north); (0, 0) is
	 * where the equator meets the prime meridian. Latitudes are clamped to ±85.05112878°, the
	 * limit of the square Mercator world.
	 */
	public static Pair<Double, Double> latLngToMeters(double lat, double lon) {
		// At ±85.05112878° y reaches ±20037508.34 m, equal to x at ±180°, so the world is square.
		// At ±90° tan would be infinite.
		double clampedLat = Math.max(-85.05112878, Math.min(85.05112878, lat));
		// Example: longitude 180 gives x ≈ 20037508.34 m.
		double x = MERCATOR_RADIUS_METERS * Math.toRadians(lon);
		double y = MERCATOR_RADIUS_METERS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clampedLat) / 2));
		return new Pair<>(x, y);
	}
}
