/*
 * Finds the downloaded map whose bounding box contains a coordinate by querying the maps table in
 * DeviceHelper's database, so DeviceHelper must be registered first. Results pass through two LRU
 * caches, one keyed by the location string and one by map id, both holding Map objects built from
 * the cursor row. A map marked by notifyUpdateStart is skipped for an hour, or until
 * notifyUpdateDone is called. Every map returned is first checked for its bin file on disk, so a
 * cached map whose file is gone yields null.
 */
package com.elbedor.android.util.renderer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import androidx.collection.LruCache;

import java.io.File;
import java.util.HashMap;

/**
 * Helper class to find out, which map contains a given location. 
 */
public class MapHelper {
  
  /*
   * Configuration version of the included assets and renderer code.
   */
  public static final int CONF_VERSION_ASSETS_RENDERER_ZIP = 2;
  
  
	/**
	 * Three maps by id at most. LruCache counts entries here because sizeOf is not overridden.
	 */
	private final static int CACHESIZE = 3;
	
	private final static int CACHESIZE_QUERY = 100;

	private final static LruCache<Integer, Map> cache = new LruCache<Integer, Map>(CACHESIZE);
	
	// maps by queried location
	private final static LruCache<String, Map> queryCache = new LruCache<String, Map>(CACHESIZE_QUERY);
	/**
	 * Maps a map id to the time notifyUpdateStart was called, in milliseconds since the epoch.
	 */
	private final static HashMap<Integer, Long> updateInProgressMaps = new HashMap<Integer, Long>();

	/**
	 * A mapId of 0 clears every cached map, and any other id removes only that map. The location
	 * cache is always emptied, because it may hold the removed map under any key.
	 */
	static public void clearCache(int mapId) {
		if (mapId == 0) {
			cache.evictAll();
		} else {
			cache.remove(mapId);
		}
		queryCache.evictAll();
	}
	 
	private static String getLocationKey(double lat, double lon) {
		// Builds the key from the decimal string forms, e.g. 48.1 and 11.5 give 48.1|11.5.
		// Coordinates must match exactly to hit the cache.
		return ("" + lat + "|" + lon);
	}

	/**
	 * Returns null if the map file is not present.
	 */
	private static Map getReadableMapOrNull(Map map) {
		if(!new File(map.getBinFilePath()).isFile()) return null;
		
		return map;
		
	}
	
	public static void notifyUpdateStart(int mapId) {
		updateInProgressMaps.put(mapId, System.currentTimeMillis());
	}
	
	public static void notifyUpdateDone(int mapId) {
		updateInProgressMaps.remove(mapId);
	}
	
	

	static public Map getMapOfTile(double lat, double lon) {
		
		
		// check if we are looking for a location also requested last time
		Map cachedMapOfLocation = queryCache.get(getLocationKey(lat, lon));
		// A hit here returns before the update-in-progress check further down.
		if (cachedMapOfLocation != null) {
			return getReadableMapOrNull(cachedMapOfLocation);
		}
		
		SQLiteDatabase db = DeviceHelper.getInstance().getDownloadedMapsDb();
		
		// COORD1 is the north-west corner and COORD2 the south-east, as setBoundaries reads them.
		// The point must lie between COORD2 and COORD1 latitude and between COORD1 and COORD2
		// longitude, and only the first matching row is used.
		Cursor c = db.query("maps", null, "COORD2_LATITUDE <= " + lat + " AND COORD2_LONGITUDE >= " + lon + " AND COORD1_LATITUDE >= " + lat + " AND COORD1_LONGITUDE <= " + lon, null, null, null, null);
		boolean ok = c.moveToFirst();
    
		if (!ok) {
			c.close();
			return null;
		}
			
		Integer id = getI(c, "MAP_ID");
		
		// skip maps whose update started less than an hour ago
		
		if (updateInProgressMaps.containsKey(id)) {
			Long mapUpdateInsertTime = updateInProgressMaps.get(id);
			// An entry older than one hour no longer blocks the lookup, e.g. an update started 61
			// minutes ago lets the map be returned again.
			Long oneHourAgo = (System.currentTimeMillis() - 60*60*1000);
			if (mapUpdateInsertTime != null && mapUpdateInsertTime > oneHourAgo) {
				MLog.d("skipping getMapOfTile, update in progress for map:" + id);
				c.close();
				return null;
			}
		}
		
		// On a cache hit the file is still checked, so a map whose file is missing is not
		// returned.
		Map cachedMapOfId = cache.get(id);
		if (cachedMapOfId != null) {
			// The location key is cached only after the map has passed the update check.
			queryCache.put(getLocationKey(lat, lon), cachedMapOfId);
			c.close();
			return getReadableMapOrNull(cachedMapOfId);
		}
		
		Map map = new Map(getI(c, "MAP_ID"), getS(c, "MAP_NAME"), getS(c, "FILE_NAME"));
    
		setBoundaries(c, map);
		map.setNonLatin(false);
    
		cache.put(id, map);
		
		queryCache.put(getLocationKey(lat, lon), map);
				
		c.close();

		return getReadableMapOrNull(map);
		
	}
	
	static public void setBoundaries(Cursor c, Map map) {
    MapBoundary mapBoundary = new MapBoundary(
        getD(c, "COORD1_LONGITUDE"), 
        getD(c, "COORD1_LATITUDE"), 
        getD(c, "COORD2_LONGITUDE"), 
        getD(c, "COORD2_LATITUDE"));
    
    // Integer micro-degrees: left is west longitude, top is south latitude, right is east
    // longitude and bottom is north latitude, so the smaller latitude is top.
    Rect rect = new Rect(
        getIxE6(c, "COORD1_LONGITUDE"), 
        getIxE6(c, "COORD2_LATITUDE"), 
        getIxE6(c, "COORD2_LONGITUDE"), 
        getIxE6(c, "COORD1_LATITUDE")
        );
    
    map.setMapBoundary(mapBoundary);
    
    map.setBoundary(rect);
  }

	private static int getI(Cursor c, String key) {
		return c.getInt(c.getColumnIndexOrThrow(key));
	}

	
	private static String getS(Cursor c, String key) {
		return c.getString(c.getColumnIndexOrThrow(key));
	}
	
	private static double getD(Cursor c, String key) {
		return c.getDouble(c.getColumnIndexOrThrow(key));
	}
	

	private static int getIxE6(Cursor c, String key) {
    // The cast truncates toward zero, so the fraction of the scaled value is dropped for negative
    // values as well.
    return (int) (getD(c, key) * Map.MICRO_DEGREE);
  }
	
  public static final double toDegrees(int microDegree) {
    // Reverses the scaling in getIxE6; the fraction truncated there is not recovered.
    return microDegree / Map.MICRO_DEGREE;
  }
	
}
