package org.mapsforge.android.maps;

/**
 * Stand-in for the app's mapsforge 0.2 fork: one 256-pixel map tile, by its x and y number at a
 * zoom level (Web-Mercator tile grid, 2^zoom tiles per axis).
 */
final class Tile {
	/** Width and height of a tile in pixels. */
	static final int TILE_SIZE = 256;

	final long x;
	final long y;
	final byte zoomLevel;

	Tile(long x, long y, byte zoomLevel) {
		this.x = x;
		this.y = y;
		this.zoomLevel = zoomLevel;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Tile)) {
			return false;
		}
		Tile tile = (Tile) other;
		return x == tile.x && y == tile.y && zoomLevel == tile.zoomLevel;
	}

	@Override
	public int hashCode() {
		return (int) (31 * (31 * x + y) + zoomLevel);
	}

	@Override
	public String toString() {
		return "Tile[x=" + x + ", y=" + y + ", zoom=" + zoomLevel + "]";
	}
}
