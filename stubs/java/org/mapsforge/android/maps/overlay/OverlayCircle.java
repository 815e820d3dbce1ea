package org.mapsforge.android.maps.overlay;

import org.mapsforge.android.maps.GeoPoint;

/**
 * Stand-in for the app's mapsforge 0.2 fork: one circle of an ArrayCircleOverlay, a center and a
 * radius in metres.
 */
public class OverlayCircle {
	private GeoPoint center;
	private float radius;

	public OverlayCircle() {
	}

	public synchronized void setCircleData(GeoPoint center, float radius) {
		this.center = center;
		this.radius = radius;
	}

	synchronized GeoPoint getCenter() {
		return center;
	}

	synchronized float getRadius() {
		return radius;
	}
}
