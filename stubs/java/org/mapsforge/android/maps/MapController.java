package org.mapsforge.android.maps;

/**
 * Stand-in for the app's mapsforge 0.2 fork: moves and zooms its MapView.
 */
public final class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Zooms to the level, kept within the view's zoom limits. */
	public void setZoom(int zoomLevel) {
		mapView.zoomTo(zoomLevel);
	}
}
