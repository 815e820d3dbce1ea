package org.mapsforge.android.maps.overlay;

import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.GeoPoint;

/**
 * Stand-in for the app's mapsforge 0.2 fork: one marker of an ItemizedOverlay, a point with a
 * drawable whose bounds are relative to the point.
 */
public class OverlayItem {
	private GeoPoint point;
	private Drawable marker;

	public OverlayItem() {
	}

	/** Title and snippet are not shown by this stand-in. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	synchronized GeoPoint getPoint() {
		return point;
	}

	public synchronized void setPoint(GeoPoint point) {
		this.point = point;
	}

	/** The item's own marker, or null when the overlay's default marker is used. */
	public synchronized Drawable getMarker() {
		return marker;
	}

	public synchronized void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
