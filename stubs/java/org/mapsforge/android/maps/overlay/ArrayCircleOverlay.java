package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.GeoPoint;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;

/**
 * Stand-in for the app's mapsforge 0.2 fork: an overlay of circles with a radius in metres, each
 * filled and outlined with the given paints; a tap inside a circle goes to onTap(index), topmost
 * circle first.
 */
public class ArrayCircleOverlay extends Overlay {
	private final Paint fillPaint;
	private final Paint outlinePaint;
	private final List<OverlayCircle> circles = new ArrayList<OverlayCircle>();

	/** Either paint may be null to leave out the fill or the outline. */
	public ArrayCircleOverlay(Paint fillPaint, Paint outlinePaint) {
		this.fillPaint = fillPaint;
		this.outlinePaint = outlinePaint;
	}

	public void addCircle(OverlayCircle circle) {
		synchronized (circles) {
			circles.add(circle);
		}
		requestRedraw();
	}

	/** Handles a tap on the circle at the index; returns whether it was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		Projection projection = mapView.getProjection();
		byte zoomLevel = mapView.getZoomLevel();
		Point tap = projection.toPoint(geoPoint, null, zoomLevel);
		Point position = new Point();
		OverlayCircle[] copy = circlesCopy();
		for (int i = copy.length - 1; i >= 0; --i) {
			GeoPoint center = copy[i].getCenter();
			if (center == null) {
				continue;
			}
			projection.toPoint(center, position, zoomLevel);
			float radius = projection.metersToPixels(copy[i].getRadius(), zoomLevel);
			if (Math.hypot(tap.x - position.x, tap.y - position.y) <= radius) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
		Point position = new Point();
		for (OverlayCircle circle : circlesCopy()) {
			GeoPoint center = circle.getCenter();
			if (center == null) {
				continue;
			}
			projection.toPoint(center, position, drawZoomLevel);
			float x = position.x - drawPosition.x;
			float y = position.y - drawPosition.y;
			float radius = projection.metersToPixels(circle.getRadius(), drawZoomLevel);
			if (fillPaint != null) {
				canvas.drawCircle(x, y, radius, fillPaint);
			}
			if (outlinePaint != null) {
				canvas.drawCircle(x, y, radius, outlinePaint);
			}
		}
	}

	private OverlayCircle[] circlesCopy() {
		synchronized (circles) {
			return circles.toArray(new OverlayCircle[0]);
		}
	}
}
