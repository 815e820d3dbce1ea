package com.elbedor.android.util.renderer;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.File;

/**
 * A downloaded map as the tile renderer sees it: its binary file, its boundary and the tile grid
 * that the file holds at the binary base level.
 */
public class Map {

	/** Micro-degrees per degree. */
	public static final double MICRO_DEGREE = 1000000.0;

	/** The extension of a map's binary file after its file name prefix. */
	public static final String BIN_FILE_EXTENSION = ".ulmbin";

	private final int id;
	private final String name;
	private final String fileName;
	/**
	 * These fields are set after construction and stay null, false or 0 until then.
	 */
	private Rect boundary;
	private MapBoundary mapBoundary;
	private boolean nonLatin;
	private int maxTilesPerRow;
	private Point tlCoordAtBinaryBaseLevel;

	public Map(int id, String name, String fileName) {
		this.id = id;
		this.name = name;
		this.fileName = fileName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The map's area in micro-degrees: left and right longitudes, top the south and bottom the north latitude. */
	public Rect getBoundary() {
		return boundary;
	}

	public void setBoundary(Rect boundary) {
		this.boundary = boundary;
	}

	public MapBoundary getMapBoundary() {
		return mapBoundary;
	}

	public void setMapBoundary(MapBoundary mapBoundary) {
		this.mapBoundary = mapBoundary;
	}

	public boolean isNonLatin() {
		return nonLatin;
	}

	public void setNonLatin(boolean nonLatin) {
		this.nonLatin = nonLatin;
	}

	/** The binary file in the maps directory, named after the map's file name prefix. */
	public String getBinFilePath() {
		// The path is built from DeviceHelper's maps directory on every call. For example, file
		// name "vienna" gives vienna.ulmbin in that directory.
		return new File(DeviceHelper.getInstance().getMapsDirectoryPath(), fileName + BIN_FILE_EXTENSION).getPath();
	}

	public int getMaxTilesPerRow() {
		return maxTilesPerRow;
	}

	public void setMaxTilesPerRow(int maxTilesPerRow) {
		this.maxTilesPerRow = maxTilesPerRow;
	}

	public Point getTLCoordAtBinaryBaseLevel() {
		return tlCoordAtBinaryBaseLevel;
	}

	public void setTLCoordAtBinaryBaseLevel(Point tlCoordAtBinaryBaseLevel) {
		this.tlCoordAtBinaryBaseLevel = tlCoordAtBinaryBaseLevel;
	}
}
