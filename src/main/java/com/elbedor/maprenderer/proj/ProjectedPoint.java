package com.elbedor.maprenderer.proj;

/**
 * Cartesian 2D coordinate system with given projection coordinates.
 * 
 */
public class ProjectedPoint {
	/**
	 * Easting and northing of the point in the projection's units, east and north positive.
	 */
	public double easting;
	public double northing;
}
