/*
 * Mutable holder of the tile range, the tiles per row, the current tile and zoom, and the map's
 * top-left tile, passed to NativeMap.renderer_map_google. All fields start at 0 and are public so
 * callers set them directly.
 */
package com.elbedor.maprenderer.jni;

/**
 * Class to hold all Tile Parameters used 
 * for rendering the map in Tiles.
 * 
 */
public class TileParameter {

	public int tileStart_x = 0;
	public int tileStart_y = 0;
	public int tileEnd_x = 0;
	public int tileEnd_y = 0;
	public int maxTilesperRow = 0;
	public int currentTileX = 0;
	public int currentTileY = 0;
	public int currentZoomLevel = 0;
	public int mapLeftTopTileX = 0;
	public int mapLeftTopTileY = 0;

	@Override
	public String toString() {
		// Lists every field by name and value.
		return   "TileParameter ["
		       + "tileStart_x=" + tileStart_x
		       + ", tileStart_y=" + tileStart_y
		       + ", tileEnd_x=" + tileEnd_x
		       + ", tileEnd_y=" + tileEnd_y
		       + ", maxTilesperRow=" + maxTilesperRow 
		       + ", currentTileX=" + currentTileX
			   + ", currentTileY=" + currentTileY
			   + ", currentZoomLevel=" + currentZoomLevel
			   + ", mapLeftTopTileX=" + mapLeftTopTileX
			   + ", mapLeftTopTileY=" + mapLeftTopTileY
		       + "]";
	}


	
}
