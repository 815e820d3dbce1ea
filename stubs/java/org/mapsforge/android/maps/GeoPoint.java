package org.mapsforge.android.maps;

/**
 * Stand-in for the app's mapsforge 0.2 fork: an immutable point in degrees, kept in microdegrees
 * (degrees times 10^6) like the fork's GeoPoint.
 */
public class GeoPoint {
	private static final double CONVERSION_FACTOR = 1000000d;

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(double latitude, double longitude) {
		this.latitudeE6 = (int) Math.round(latitude * CONVERSION_FACTOR);
		this.longitudeE6 = (int) Math.round(longitude * CONVERSION_FACTOR);
	}

	public double getLatitude() {
		return latitudeE6 / CONVERSION_FACTOR;
	}

	public double getLongitude() {
		return longitudeE6 / CONVERSION_FACTOR;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GeoPoint)) {
			return false;
		}
		GeoPoint point = (GeoPoint) other;
		return latitudeE6 == point.latitudeE6 && longitudeE6 == point.longitudeE6;
	}

	@Override
	public int hashCode() {
		return 31 * latitudeE6 + longitudeE6;
	}

	@Override
	public String toString() {
		return "GeoPoint[" + getLatitude() + ", " + getLongitude() + "]";
	}
}
