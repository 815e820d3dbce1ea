package com.elbedor.maprenderer.proj;

/**
 * Rectangle in a projection
 * 
 */
public class ProjectedRect {
	/**
	 * x position (Easting) of top left corner
	 */
	public double easting;
	/**
	 * y position (Northing) of top left corner
	 */
	public double northing;

	/**
	 * Extent of the rectangle in projection units; tileToRect gives both the same value.
	 */
	public double height;
	public double width;
}
