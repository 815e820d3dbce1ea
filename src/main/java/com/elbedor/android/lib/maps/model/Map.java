package com.elbedor.android.lib.maps.model;

import com.elbedor.android.lib.poi.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of the catalogue: its id, localized name and country, and where it lies (its shape and
 * its bounding boxes). Two maps are equal when their ids are.
 */
public abstract class Map {

	private final int mapId;
	private final String nameLocalized;
	private final String countryNameLocalized;
	private Shape shape;
	/**
	 * getBoundingBoxes returns this live list, so callers that change it change the map.
	 */
	private final List<BoundingBox> boundingBoxes = new ArrayList<>();

	Map(int mapId, String nameLocalized, String countryNameLocalized) {
		this.mapId = mapId;
		this.nameLocalized = nameLocalized;
		this.countryNameLocalized = countryNameLocalized;
	}

	/** Takes over where the other map lies. */
	void setGeometry(Map other) {
		shape = other.shape;
		// Appends rather than replaces, so calling this twice duplicates the boxes.
		boundingBoxes.addAll(other.boundingBoxes);
	}

	void setShape(Shape shape) {
		this.shape = shape;
	}

	void addBoundingBox(BoundingBox box) {
		boundingBoxes.add(box);
	}

	public int getMapId() {
		return mapId;
	}

	public String getNameLocalized() {
		return nameLocalized;
	}

	public String getCountryNameLocalized() {
		return countryNameLocalized;
	}

	public Shape getShape() {
		return shape;
	}

	public List<BoundingBox> getBoundingBoxes() {
		return boundingBoxes;
	}

	/** The biggest of the map's bounding boxes; null when it has none. */
	public BoundingBox detectLargestBox() {
		BoundingBox largest = null;
		for (BoundingBox box : boundingBoxes) {
			// Strict greater-than keeps the first of equally large boxes. Square degrees are
			// enough to compare boxes of one map.
			if (largest == null || box.degreeArea() > largest.degreeArea()) {
				largest = box;
			}
		}
		return largest;
	}

	/** By the map's shape when it has one, else by its bounding boxes. */
	public boolean covers(GeoPoint point) {
		// A shape with no multipolygon falls back to the boxes.
		if (shape != null && shape.getMultiPolygon() != null) {
			return shape.covers(point);
		}
		for (BoundingBox box : boundingBoxes) {
			if (box.contains(point)) {
				return true;
			}
		}
		return false;
	}

	public boolean intersects(BoundingBox box) {
		if (shape != null && shape.getMultiPolygon() != null) {
			return shape.intersects(box);
		}
		for (BoundingBox own : boundingBoxes) {
			if (own.overlap(box) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * How far the map's extent and the box coincide: the area they share over the area of both
	 * together, 1 for the same extent and 0 for none in common.
	 */
	public double getCoincidenceRatio(BoundingBox box) {
		double shared = 0, own = 0;
		for (BoundingBox b : boundingBoxes) {
			// Each own box adds its overlap separately. With own (0,0,2,2) and box (1,1,3,3):
			// shared 1, own 4, union 4+4-1 = 7, ratio 1/7.
			shared += b.overlap(box);
			own += b.degreeArea();
		}
		double union = own + box.degreeArea() - shared;
		// With no area at all, the result is 0 instead of NaN.
		return union > 0 ? shared / union : 0;
	}

	@Override
	public boolean equals(Object o) {
		// Compares classes, so an AvailableMap and a DownloadedMap with the same id are not equal.
		return o != null && o.getClass() == getClass() && ((Map) o).mapId == mapId;
	}

	@Override
	public int hashCode() {
		return mapId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + mapId + ", " + nameLocalized + "}";
	}
}
