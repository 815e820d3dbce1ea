package com.elbedor.maprenderer.proj;

import com.elbedor.maprenderer.jni.NativeProjection;

/**
 * Caller functions for pointToTile and tileToRect
 * 
 */
public class Projection {

	/**
	 * Conversion factors and WGS84 ellipsoid radii used by the Mercator formulas below.
	 */
	private static final double DEG2RAD = Math.PI / 180.0; // degrees to radian
	private static final double PI_2 = Math.PI / 2.0;
	private static final double RAD2Deg = 180.0 / Math.PI;
	// Constants
	private static final double RATIO = 0.996647189328169;
	private static final double R_MAJOR = 6378137.0; // semi-major (equatorial
														// radius)
	private static final double R_MINOR = 6356752.3142; // semi-minor (polar
														// radius)
	private static final double ECCENT = Math.sqrt(1.0 - (R_MINOR * R_MINOR)
			/ (R_MAJOR * R_MAJOR)); // ellipsoid eccentricity
	/**
	 * Exponent half-eccentricity shared by yToLat's iteration, computed once from the radii.
	 */
	private static final double COM = 0.5 * ECCENT;

	/**
	 * Returns the tile containing the given projected point; the computation
	 * is done natively.
	 * 
	 * @param easting
	 * @param northing
	 * @param zoom
	 */
	public static ProjTile pointToTile(double easting, double northing,
			double zoom) {
		// Only two slots are read back, tile x then tile y; height and width stay zero.
		int[] tileXY = new int[2];
		NativeProjection.pointToTile(easting, northing, zoom, tileXY);
		ProjTile tile = new ProjTile();
		tile.topX = tileXY[0];
		tile.topY = tileXY[1];
		return tile;
	}

	/**
	 * Longitude comes from the left edge of column x, latitude from the top of row y + 1, so this
	 * is the bottom-left corner of the tile.
	 */
	public static CLLocationCoordinate2D tile2boundingBox(final int x,
			final int y, final int zoom) {
		CLLocationCoordinate2D bb = new CLLocationCoordinate2D();
		bb.longitude = tile2lon(x, zoom);
		bb.latitude = tile2lat(y + 1, zoom);
		return bb;
	}

	static double tile2lon(int x, int z) {
		// Column x of 2^z maps linearly to -180..180 degrees; for example x = 1, z = 1 gives 0.
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	static double limitFromNormalisedZoom(float zoom) {
		return Math.pow(2.0, zoom);
	}

	static double tile2lat(int y, int z) {
		// Inverse spherical Web Mercator: row 0 is the north edge near 85.05 degrees, row 2^z the
		// south edge.
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	/**
	 * returns the projection rectangle for given tile coordinates xy
	 * 
	 * @param tileX
	 *            top left position of the tile
	 * @param tileY
	 *            top left position of the tile
	 * @param zoom
	 */
	public static ProjectedRect tileToRect(int tileX, int tileY, int zoom) {
		ProjectedRect rect = new ProjectedRect();
		// easting in meters referenced to zero meridian
		// northing in meters referenced to equator

		double limit = limitFromNormalisedZoom(zoom);

		// Rounded planet extent; this gives slightly different edges than the 40075016.68 values
		// used in pointToLatLong and BinaryMapGenerator.
		double planetBoundsWidth = 40075000;
		double planetBoundsHeight = 40075000;
		double easting = -20037500;
		double northing = -20037500;
		
		rect.easting = (tileX / limit) * planetBoundsWidth + easting;
		// Flips tile rows, which grow southward, into northing, which grows northward; tileY = 0
		// gives the top edge +20037500.
		rect.northing = ((((tileY / limit) - 1.0) * planetBoundsHeight - northing) * -1.0);
		// Tiles are square; at zoom 1 each is 20037500 units wide.
		rect.width = planetBoundsWidth / limit;
		rect.height = planetBoundsHeight / limit;

		return rect;
	}

	public double[] merc(double x, double y) {
		return new double[] { mercX(x), mercY(y) };
	}

	/**
	 * returns easting in meters referenced to zero meridian
	 * 
	 * @param lon
	 *            longitude (x)
	 */
	private static double mercX(double lon) {
		double rm = R_MAJOR;
		return rm * Math.toRadians(lon);
	}

	/**
	 * returns northing in meters referenced to equator
	 * 
	 * @param lat
	 *            latitude (y)
	 */
	private static double mercY(double lat) {
		// Clamped because the northing goes to infinity as latitude reaches ±90.
		if (lat > 89.5)
			lat = 89.5;
		if (lat < -89.5)
			lat = -89.5;
		double temp = RATIO;
		double rms = R_MAJOR;
		// RATIO is the minor to major axis ratio, so es is the squared eccentricity.
		double es = 1.0 - (temp * temp);
		double eccent = Math.sqrt(es);
		double phi = Math.toRadians(lat);

		double sinphi = Math.sin(phi);

		double con = eccent * sinphi;
		double com = 0.5 * eccent;
		con = Math.pow(((1.0 - con) / (1.0 + con)), com);
		// ts is the ellipsoidal isometric-latitude term, and its negative log times the radius
		// gives the northing.
		double ts = Math.tan(0.5 * ((Math.PI * 0.5) - phi)) / con;
		return 0 - rms * Math.log(ts);
	}

	/**
	 * returns longitude from easting in meters
	 * 
	 * @param x
	 *            easting
	 */
	public static double xToLon(double x) {
		double rm = R_MAJOR;
		// Converts the radian-like value to degrees before dividing by the radius; the order of
		// the two scalings does not change the result.
		return RadToDeg(x) / rm;
	}

	/**
	 * returns latitude from northing in meters
	 * 
	 * @param y
	 *            northing
	 */

	public static double yToLat(double y) {
		// iterative inverse of the ellipsoidal Mercator northing
		double eccent = ECCENT;
		// Starts from the spherical inverse, then refines phi with the eccentricity correction.
		double ts = Math.exp(-y / R_MAJOR);
		double phi = Math.PI / 2 - 2 * Math.atan(ts);
		double dphi = 1.0;
		int i = 0;
		// Stops when the step drops below 1e-9 radians or after 15 passes, so it never loops
		// forever.
		while ((Math.abs(dphi) > 0.000000001) && (i < 15)) {
			double con = eccent * Math.sin(phi);
			dphi = Math.PI / 2 - 2
					* Math.atan(ts * Math.pow((1.0 - con) / (1.0 + con), COM))
					- phi;
			phi += dphi;
			i++;
		}
		return RadToDeg(phi);
	}

	private static double RadToDeg(double rad) {
		return RAD2Deg * rad;
	}

	private static double DegToRad(double deg) {
		return DEG2RAD * deg;
	}

	public static CLLocationCoordinate2D pointToLatLong(double x, double y) {
		CLLocationCoordinate2D coord = new CLLocationCoordinate2D();
		final double PLANET_BOUND_WIDTH = 40075016.68;
		// Spherical Web Mercator inverse: a half planet width of easting equals 180 degrees.
		double longitude = x / (PLANET_BOUND_WIDTH * 0.5) * 180f;

		final double PLANET_BOUND_HEIGHT = 40075016.68;
		double latitude = y / (PLANET_BOUND_HEIGHT * 0.5) * 180f;
		// Gudermannian step turns the scaled Mercator value into latitude; y = 0 gives 0 degrees.
		latitude = 180f / Math.PI
				* (2 * Math.atan(Math.exp(latitude * Math.PI / 180f))
						- Math.PI / 2);

		coord.latitude = latitude;
		coord.longitude = longitude;

		return coord;
	}
}
