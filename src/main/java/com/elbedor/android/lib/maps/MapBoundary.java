package com.elbedor.android.lib.maps;

/**
 * Geo-Coordinates of the corners of a map.
 */
public class MapBoundary {

	/**
	 * Latitude of the NW corner (top left)
	 */
	public final double nwLat;
	/**
	 * Longitude of the NW corner (top left)
	 */
	public final double nwLon;
	/**
	 * Latitude of the SE corner (bottom right)
	 */
	public final double seLat;
	/**
	 * Longitude of the SE corner (bottom right)
	 */
	public final double seLon;

	/**
	 * The parameter order is longitude before latitude for each corner, unlike the field order.
	 */
	public MapBoundary(double nwLon, double nwLat, double seLon, double seLat) {
		this.nwLat = nwLat;
		this.nwLon = nwLon;
		this.seLat = seLat;
		this.seLon = seLon;
	}
	
}
