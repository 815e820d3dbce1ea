package org.mapsforge.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the app's mapsforge 0.2 fork: converts between view pixels, map pixels and
 * points for the current center and zoom level of a MapView.
 */
public final class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Returns the point under the view pixel, or null while the view has no center.
	 */
	public GeoPoint fromPixels(int x, int y) {
		double[] center = mapView.center();
		if (center == null) {
			return null;
		}
		byte zoomLevel = mapView.getZoomLevel();
		Point topLeft = mapView.topLeftPixel(center, zoomLevel);
		double mapSize = MercatorProjection.mapSize(zoomLevel);
		double pixelX = Math.max(0, Math.min(mapSize, (double) topLeft.x + x));
		double pixelY = Math.max(0, Math.min(mapSize, (double) topLeft.y + y));
		return new GeoPoint(MercatorProjection.pixelYToLatitude(pixelY, zoomLevel),
				MercatorProjection.pixelXToLongitude(pixelX, zoomLevel));
	}

	/**
	 * Writes the map pixel of the point at the zoom level (counted from the map's top-left
	 * corner) into out, or into a new Point when out is null, and returns it.
	 */
	public Point toPoint(GeoPoint in, Point out, byte zoomLevel) {
		Point point = (out == null) ? new Point() : out;
		point.x = (int) Math.round(MercatorProjection.longitudeToPixelX(in.getLongitude(), zoomLevel));
		point.y = (int) Math.round(MercatorProjection.latitudeToPixelY(in.getLatitude(), zoomLevel));
		return point;
	}

	/**
	 * Length in pixels of the distance in metres at the zoom level, measured at the latitude of
	 * the view center.
	 */
	public float metersToPixels(float meters, byte zoomLevel) {
		double[] center = mapView.center();
		double latitude = (center == null) ? 0 : center[0];
		return (float) (meters / MercatorProjection.groundResolution(latitude, zoomLevel));
	}
}
