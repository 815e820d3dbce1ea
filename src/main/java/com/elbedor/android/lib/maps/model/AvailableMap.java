package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.maps.AvailableMapsContract.AvailableMaps.Projection;
import com.elbedor.android.lib.model.GuideSize;

/**
 * A map that the catalogue offers for download, read from rows of AvailableMapsContract's
 * AvailableMaps projection (one row for each of its bounding boxes).
 */
public class AvailableMap extends Map {

	private final AvailableMapSizeHelper sizeHelper;
	private final Integer wikiArticleLocalized;

	/** The map of the cursor's current row, with that row's shape and bounding box. */
	public AvailableMap(Cursor cursor) {
		super(cursor.getInt(Projection.ID), cursor.getString(Projection.NAME_LOCALIZED),
				cursor.getString(Projection.PRIMARY_COUNTRY_NAME_LOCALIZED));
		sizeHelper = new AvailableMapSizeHelper(cursor.getLong(Projection.DOWNLOAD_SIZE_LOCALIZED),
				cursor.getLong(Projection.WIKI_DOWNLOAD_SIZE_LOCALIZED));
		// Null stays null rather than the cursor's 0, so an unknown article count stays apart from
		// a count of 0.
		wikiArticleLocalized = cursor.isNull(Projection.WIKI_ARTICLE_LOCALIZED) ? null : cursor.getInt(Projection.WIKI_ARTICLE_LOCALIZED);
		// Only the first row of a map sets its shape; later rows go through addBoundingBoxOf and
		// add boxes only.
		if (!cursor.isNull(Projection.SHAPE)) {
			setShape(new Shape(getMapId(), cursor.getBlob(Projection.SHAPE)));
		}
		addBoundingBoxOf(cursor);
	}

	/** Adds the bounding box of the cursor's current row, a further row of this map. */
	public void addBoundingBoxOf(Cursor cursor) {
		// A row without a bounding box adds none, so a map can end up with no boxes at all.
		if (!cursor.isNull(Projection.BOUNDINGBOX_ID)) {
			addBoundingBox(new BoundingBox(cursor.getDouble(Projection.BOUNDINGBOX_MIN_LAT), cursor.getDouble(Projection.BOUNDINGBOX_MIN_LNG),
					cursor.getDouble(Projection.BOUNDINGBOX_MAX_LAT), cursor.getDouble(Projection.BOUNDINGBOX_MAX_LNG)));
		}
	}

	public AvailableMapSizeHelper getSizeHelper() {
		return sizeHelper;
	}

	/** The smallest box around all of the map's bounding boxes; null when it has none. */
	public BoundingBox getEnclosingBoundingBox() {
		BoundingBox enclosing = null;
		for (BoundingBox box : getBoundingBoxes()) {
			// With one box, that same box object is returned, not a copy, so scaling the result
			// changes the map's own box. Boxes (0,0,1,1) and (2,-1,3,0.5) give (0,-1,3,1).
			enclosing = enclosing == null ? box : new BoundingBox(Math.min(enclosing.getMinLat(), box.getMinLat()),
					Math.min(enclosing.getMinLng(), box.getMinLng()), Math.max(enclosing.getMaxLat(), box.getMaxLat()),
					Math.max(enclosing.getMaxLng(), box.getMaxLng()));
		}
		return enclosing;
	}

	/** The number of Wikipedia articles in the user's language; null when unknown. */
	public Integer getWikiArticleLocalized() {
		return wikiArticleLocalized;
	}

	/** The download sizes of the map and of its articles, in bytes. */
	public static class AvailableMapSizeHelper extends GuideSize {
		public AvailableMapSizeHelper(long mapSize, long wikiSize) {
			super(mapSize, wikiSize);
		}
	}
}
