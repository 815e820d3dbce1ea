package com.elbedor.android.util.renderer;

/**
 * Class to handing over map Boundaries
 */
public class MapBoundary {
	
	/**
	 * North west (top left) latitude
	 */
	public final double nwLat;

	/**
	 * North west longitude
	 */
	public final double nwLon;

	/**
	 * South east (bottom right) latitude
	 */
	public final double seLat;

	/**
	 * South east longitude
	 */
	public final double seLon;

	
	/**
	 * Constructor to initiate class atributes with the given parameter values
 	 * @param nwLon north west longitude
	 * @param nwLat north west latitude
	 * @param seLon south east longitude
	 * @param seLat south east latitude
	 */
	public MapBoundary(double nwLon, double nwLat, double seLon, double seLat) {
		// Parameter order is lon before lat, while the fields list lat first; callers must pass
		// longitude first.
		this.nwLat = nwLat;
		this.nwLon = nwLon;
		this.seLat = seLat;
		this.seLon = seLon;
	}

}
