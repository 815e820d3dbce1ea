package org.mapsforge.android.maps;

/**
 * Stand-in for the app's mapsforge 0.2 fork: the request to draw one tile.
 */
final class MapGeneratorJob {
	final Tile tile;

	MapGeneratorJob(Tile tile) {
		this.tile = tile;
	}
}
