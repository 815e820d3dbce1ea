package com.elbedor.maprenderer.proj;

/**
 * A structure that contains a geographical coordinate.
 * 
 */
public class CLLocationCoordinate2D {
	/**
	 * The latitude in degrees.
	 */
	public double latitude;

	/**
	 * The longitude in degrees.
	 */
	public double longitude;

}
