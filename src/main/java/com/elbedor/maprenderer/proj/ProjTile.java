package com.elbedor.maprenderer.proj;

/**
 * Rectangle in a projection
 * 
 */
public class ProjTile {
	/**
	 * x position (Easting) of top left corner
	 */
	public double topX;
	/**
	 * y position (Northing) of top left corner
	 */
	public double topY;

	/**
	 * Edge length of the tile in projection units; zero until a caller fills it in.
	 */
	public double height;
	public double width;
}
