package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;

/**
 * Stand-in for the app's mapsforge 0.2 fork: an overlay of markers. Each item's marker (or the
 * default marker) is drawn with its bounds moved to the item's point; a tap inside those bounds
 * goes to onTap(index), topmost item first.
 */
public abstract class ItemizedOverlay extends Overlay {
	private final Drawable defaultMarker;

	ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so the drawable is centered on its point; returns it. */
	public static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(width / -2, height / -2, width / 2, height / 2);
		return marker;
	}

	/** Sets the bounds so the drawable stands centered on its point; returns it. */
	static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		marker.setBounds(width / -2, -marker.getIntrinsicHeight(), width / 2, 0);
		return marker;
	}

	abstract int size();

	/** Returns the item at the index, or null when there is none. */
	protected abstract OverlayItem createItem(int index);

	/** Handles a tap on the item at the index; returns whether it was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		int index = hitItem(geoPoint, mapView);
		return index >= 0 && onTap(index);
	}

	/** A long press on an item counts as handled; elsewhere it does not. */
	@Override
	public boolean onLongPress(GeoPoint geoPoint, MapView mapView) {
		return hitItem(geoPoint, mapView) >= 0;
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		Point position = new Point();
		Rect bounds = new Rect();
		for (int i = 0; i < size(); ++i) {
			OverlayItem item = createItem(i);
			GeoPoint point = (item == null) ? null : item.getPoint();
			Drawable marker = markerOf(item);
			if (point == null || marker == null) {
				continue;
			}
			projection.toPoint(point, position, drawZoomLevel);
			int x = position.x - drawPosition.x;
			int y = position.y - drawPosition.y;
			marker.copyBounds(bounds);
			marker.setBounds(bounds.left + x, bounds.top + y, bounds.right + x, bounds.bottom + y);
			marker.draw(canvas);
			marker.setBounds(bounds);
		}
	}

	/** Index of the topmost item whose marker covers the point, or -1. */
	private int hitItem(GeoPoint geoPoint, MapView mapView) {
		Projection projection = mapView.getProjection();
		byte zoomLevel = mapView.getZoomLevel();
		Point tap = projection.toPoint(geoPoint, null, zoomLevel);
		Point position = new Point();
		for (int i = size() - 1; i >= 0; --i) {
			OverlayItem item = createItem(i);
			GeoPoint point = (item == null) ? null : item.getPoint();
			Drawable marker = markerOf(item);
			if (point == null || marker == null) {
				continue;
			}
			projection.toPoint(point, position, zoomLevel);
			Rect bounds = marker.getBounds();
			if (tap.x >= position.x + bounds.left && tap.x <= position.x + bounds.right
					&& tap.y >= position.y + bounds.top && tap.y <= position.y + bounds.bottom) {
				return i;
			}
		}
		return -1;
	}

	/** The item's marker, else the default marker (either may be null). */
	private Drawable markerOf(OverlayItem item) {
		if (item == null) {
			return null;
		}
		Drawable marker = item.getMarker();
		return (marker == null) ? defaultMarker : marker;
	}
}
