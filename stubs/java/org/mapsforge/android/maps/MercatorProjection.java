package org.mapsforge.android.maps;

/**
 * Stand-in for the app's mapsforge 0.2 fork: spherical (Web) Mercator math between degrees,
 * map pixels and tile numbers for 256-pixel tiles.
 */
final class MercatorProjection {
	/** Equator length of the WGS84 sphere in metres. */
	static final double EARTH_CIRCUMFERENCE = 40075016.686;

	/** Latitude at which the square Mercator map ends. */
	static final double LATITUDE_MAX = 85.05112877980659;

	private MercatorProjection() {
	}

	/** Width and height of the whole map in pixels at the zoom level. */
	static double mapSize(byte zoomLevel) {
		return (double) Tile.TILE_SIZE * (1L << zoomLevel);
	}

	static double longitudeToPixelX(double longitude, byte zoomLevel) {
		return (longitude + 180) / 360 * mapSize(zoomLevel);
	}

	static double latitudeToPixelY(double latitude, byte zoomLevel) {
		double sinLatitude = Math.sin(Math.toRadians(Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude))));
		return (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * mapSize(zoomLevel);
	}

	static double pixelXToLongitude(double pixelX, byte zoomLevel) {
		return 360 * (pixelX / mapSize(zoomLevel) - 0.5);
	}

	static double pixelYToLatitude(double pixelY, byte zoomLevel) {
		double y = 0.5 - pixelY / mapSize(zoomLevel);
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}

	/** Tile column holding the longitude, within 0 to 2^zoom - 1. */
	static long longitudeToTileX(double longitude, byte zoomLevel) {
		return pixelToTile(longitudeToPixelX(longitude, zoomLevel), zoomLevel);
	}

	/** Tile row holding the latitude, within 0 to 2^zoom - 1. */
	static long latitudeToTileY(double latitude, byte zoomLevel) {
		return pixelToTile(latitudeToPixelY(latitude, zoomLevel), zoomLevel);
	}

	private static long pixelToTile(double pixel, byte zoomLevel) {
		return (long) Math.min(Math.max(pixel / Tile.TILE_SIZE, 0), (1L << zoomLevel) - 1);
	}

	/** Metres per pixel at the latitude and zoom level. */
	static double groundResolution(double latitude, byte zoomLevel) {
		return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / mapSize(zoomLevel);
	}
}
