package org.mapsforge.android.maps;

/**
 * Stand-in for the app's mapsforge 0.2 fork: how a MapView gets its tiles.
 */
public enum MapViewMode {
	/** Tiles drawn by the app's native renderer through BinaryMapGenerator. */
	ELBEDOR_TILE_RENDERER
}
