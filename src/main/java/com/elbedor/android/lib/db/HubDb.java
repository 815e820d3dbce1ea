package com.elbedor.android.lib.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.hub.entities.HubUserFeature;
import com.elbedor.android.lib.model.Label;
import com.elbedor.android.lib.model.MapObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The saves (map objects), their labels and the user features in HubProvider's database. Rows
 * are never removed: a deleted one keeps its flag and is left out of every query here. A save
 * belongs to the downloaded maps that cover it; while labels are enabled, only the saves with an
 * enabled label are shown.
 */
public final class HubDb {

	/**
	 * Qualified with mapObject so that the same clause also works on the query joined with labels,
	 * whose table has its own deleted column.
	 */
	private static final String SAVED = "mapObject.saved=1 AND mapObject.deleted=0";

	private HubDb() {
	}

	/** Updates a stored save, or stores a new one; the URI of its row. */
	public static Uri insertOrUpdateMapObject(ContentResolver cr, MapObject mapObject, boolean markDeleted) {
		Uri uri = mapObject.getContentUri();
		if (uri != null) {
			cr.update(uri, mapObject.getContentValues(true, markDeleted), null, null);
			return uri;
		}
		return cr.insert(HubDescriptor.MapObject.CONTENT_URI, mapObject.getContentValues(false, markDeleted));
	}

	public static Uri insertOrUpdateLabel(ContentResolver cr, Label label, boolean markDeleted) {
		if (label.getId() > 0) {
			Uri uri = HubDescriptor.Label.getContentUriForId(label.getId());
			cr.update(uri, label.getContentValues(true, markDeleted), null, null);
			return uri;
		}
		return cr.insert(HubDescriptor.Label.CONTENT_URI, label.getContentValues(false, markDeleted));
	}

	/** Gives the save the label, or takes it away. */
	public static void insertOrUpdateMapObjectLabel(ContentResolver cr, long mapObjectId, long labelId, boolean active) {
		// The pair is looked up whatever its deleted flag, so adding a removed label again revives
		// the old row instead of adding a second one.
		Cursor c = cr.query(HubDescriptor.MapObjectLabel.CONTENT_URI, new String[] { "_id" }, "mapObjectId=? AND labelId=?",
				new String[] { String.valueOf(mapObjectId), String.valueOf(labelId) }, null);
		try {
			ContentValues cv = new ContentValues();
			long now = System.currentTimeMillis();
			cv.put("modifyDate", now);
			cv.put("deleted", active ? 0 : 1);
			if (c.moveToFirst()) {
				cr.update(HubDescriptor.MapObjectLabel.getContentUriForId(c.getLong(0)), cv, null, null);
			} else if (active) {
				cv.put("mapObjectId", mapObjectId);
				cv.put("labelId", labelId);
				cv.put("createDate", now);
				// A syncDate of 0 is older than modifyDate, so the new row counts as not yet
				// synced.
				cv.put("syncDate", 0);
				cr.insert(HubDescriptor.MapObjectLabel.CONTENT_URI, cv);
			}
		} finally {
			c.close();
		}
	}

	/** The save of that id, null if there is none (or it is deleted). */
	public static MapObject queryMapObjectById(ContentResolver cr, int mapId, long id) {
		List<MapObject> result = queryMapObjects(cr, HubDescriptor.MapObject.CONTENT_URI, "mapObject._id=? AND mapObject.deleted=0",
				new String[] { String.valueOf(id) }, mapId);
		return result.isEmpty() ? null : result.get(0);
	}

	public static MapObject queryMapObjectByPoiId(ContentResolver cr, int mapId, long poiId) {
		List<MapObject> result = queryMapObjects(cr, HubDescriptor.MapObject.CONTENT_URI, "poiId=? AND mapObject.deleted=0",
				new String[] { String.valueOf(poiId) }, mapId);
		// Only the first save is returned if several share the POI.
		return result.isEmpty() ? null : result.get(0);
	}

	/** The saves to show: all of them, or while a label is enabled those with an enabled label. */
	public static List<MapObject> queryMapObjectsEnabled(ContentResolver cr, int mapId) {
		// With no label enabled, every save is shown, not none.
		if (countEnabledLabels(cr) == 0) {
			return queryMapObjects(cr, HubDescriptor.MapObject.CONTENT_URI, SAVED, null, mapId);
		}
		return queryMapObjects(cr, HubDescriptor.MapObject.CONTENT_URI_JOINED_LABELS, SAVED + " AND label.enabled=1", null, mapId);
	}

	/** The saves to show that belong to that map. */
	public static List<MapObject> querySaves(ContentResolver cr, int mapId) {
		List<MapObject> saves = new ArrayList<>();
		for (MapObject save : queryMapObjectsEnabled(cr, mapId)) {
			// A save is dropped unless its best matching map is this one, even though it was read
			// with this mapId.
			if (save.getBestMatchingMapId() == mapId) {
				saves.add(save);
			}
		}
		return saves;
	}

	/** All saves, by the map each belongs to (0: none of the downloaded maps). */
	public static Map<Integer, List<MapObject>> loadSavesPerMap(ContentResolver cr) {
		Map<Integer, List<MapObject>> savesPerMap = new HashMap<>();
		// Label filtering does not apply here, and mapId 0 is passed because each save is grouped
		// by its own best matching map.
		for (MapObject save : queryMapObjects(cr, HubDescriptor.MapObject.CONTENT_URI, SAVED, null, 0)) {
			int mapId = save.getBestMatchingMapId();
			List<MapObject> saves = savesPerMap.get(mapId);
			if (saves == null) {
				saves = new ArrayList<>();
				savesPerMap.put(mapId, saves);
			}
			saves.add(save);
		}
		return savesPerMap;
	}

	public static int queryNumberOfSaves(ContentResolver cr) {
		// Counts every save whatever its labels.
		return count(cr, HubDescriptor.MapObject.CONTENT_URI, SAVED);
	}

	/** The labels, by name. */
	public static List<Label> queryLabels(ContentResolver cr) {
		List<Label> labels = new ArrayList<>();
		// NOCASE ignores case for ASCII letters only.
		Cursor c = cr.query(HubDescriptor.Label.CONTENT_URI, null, "deleted=0", null, "name COLLATE NOCASE");
		try {
			while (c.moveToNext()) {
				labels.add(new Label(c));
			}
		} finally {
			c.close();
		}
		return labels;
	}

	/** The features by key. */
	public static Map<String, HubUserFeature> queryUserFeatures(ContentResolver cr) {
		Map<String, HubUserFeature> features = new HashMap<>();
		Cursor c = cr.query(HubDescriptor.Feature.CONTENT_URI, null, "deleted=0", null, null);
		try {
			while (c.moveToNext()) {
				HubUserFeature feature = new HubUserFeature(c);
				// A later row with the same key replaces an earlier one.
				features.put(feature.getFeatureKey(), feature);
			}
		} finally {
			c.close();
		}
		return features;
	}

	/** Updates the feature's row, or stores it and gives it the new row's id. */
	public static void insertOrUpdateUserFeature(ContentResolver cr, HubUserFeature feature, boolean keepDeletedFlag, boolean updateSyncDate) {
		Uri uri = feature.getContentUri();
		if (uri != null) {
			cr.update(uri, feature.getContentValues(true, keepDeletedFlag, updateSyncDate), null, null);
		} else {
			// parseId reads the new id from the last segment of the URI that insert returns.
			feature.setId(ContentUris.parseId(cr.insert(HubDescriptor.Feature.CONTENT_URI, feature.getContentValues(false, keepDeletedFlag, updateSyncDate))));
		}
	}

	private static List<MapObject> queryMapObjects(ContentResolver cr, Uri uri, String selection, String[] selectionArgs, int mapId) {
		List<MapObject> mapObjects = new ArrayList<>();
		Cursor c = cr.query(uri, HubDescriptor.MapObject.PROJECTION_ALL, selection, selectionArgs, null);
		try {
			while (c.moveToNext()) {
				mapObjects.add(new MapObject(c, mapId));
			}
		} finally {
			c.close();
		}
		return mapObjects;
	}

	private static int countEnabledLabels(ContentResolver cr) {
		return count(cr, HubDescriptor.Label.CONTENT_URI, "enabled=1 AND deleted=0");
	}

	private static int count(ContentResolver cr, Uri uri, String selection) {
		Cursor c = cr.query(uri, new String[] { "COUNT(*)" }, selection, null, null);
		try {
			// COUNT(*) always gives one row; the 0 only covers an empty cursor.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}
}
