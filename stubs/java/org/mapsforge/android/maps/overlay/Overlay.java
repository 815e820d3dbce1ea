package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;

/**
 * Stand-in for the app's mapsforge 0.2 fork: a layer drawn over the map tiles of a MapView, which
 * also gets the taps and long presses on the map.
 */
public abstract class Overlay {
	private volatile MapView mapView;

	/**
	 * Draws the overlay. drawPosition is the map pixel (at drawZoomLevel, counted from the map's
	 * top-left corner) of the canvas's top-left corner; Projection.toPoint gives the map pixel of
	 * a point.
	 */
	protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel);

	/** Handles a tap on the map; returns whether it was handled. */
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return false;
	}

	/** Handles a long press on the map; returns whether it was handled. */
	public boolean onLongPress(GeoPoint geoPoint, MapView mapView) {
		return false;
	}

	/** Asks the MapView showing this overlay to draw again; may be called from any thread. */
	public final void requestRedraw() {
		MapView view = mapView;
		if (view != null) {
			view.postInvalidate();
		}
	}

	/** Called by MapView when the overlay is added to (view) or removed from (null) its list. */
	public final void setupOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	/** Called by MapView to draw the overlay over the tiles. */
	public final void draw(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
	}
}
