/*
 * Static map helpers: two LRU caches of Map objects, one holding up to 3 maps keyed by id and one
 * holding up to 100 keyed by strings, which clearCache empties together; a record of maps being
 * updated in the background with their start times; and conversion of a cursor row's four
 * coordinate columns into a MapBoundary and an integer Rect.
 */
package com.elbedor.android.lib.common.helpers;

import android.database.Cursor;
import android.graphics.Rect;
import android.util.LruCache;

import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.Map;
import com.elbedor.android.lib.maps.MapBoundary;

import java.io.File;
import java.util.HashMap;

public class MapHelper {

  public static final int CONF_VERSION_ASSETS_RENDERER_ZIP = 2;
  private static final int CACHESIZE = 3;
  private static final LruCache<Integer,Map> cache = new LruCache<Integer,Map>(CACHESIZE);

  private static final int CACHESIZE_QUERY = 100;
  private static final LruCache<String,Map> queryCache = new LruCache<String,Map>(CACHESIZE_QUERY);

  /** Maps currently being updated, with the time the update started **/
  private static final HashMap<Integer,Long> updateInProgressMaps = new HashMap<Integer,Long>();

  /** Allows to clear the cache */
  public static void clearCache(int mapID) {
    // An id of 0 empties the whole id cache; the string-keyed query cache is always emptied
    // because its keys cannot be matched to a map id.
    if(mapID==0) cache.evictAll();
    else cache.remove(mapID);
    queryCache.evictAll();
  }

  private static Map getReadableMapOrNull(Map m) {
    // Returns the map only when its bin file path names an existing regular file; a
    // NotAvailableException from the path lookup also yields null.
    try {
      String s = m.getBinFilePath();
      File maybeInvalidFile = new File(s);
      if(maybeInvalidFile.isFile()) return m;
    } catch (NotAvailableException e) { }
    return null;
  }

  /** notify the world that this particular map gets updated in the background */
  public static void notifyUpdateStart(int mapID) {
    // A second start for the same id overwrites the earlier start time.
    updateInProgressMaps.put(mapID, System.currentTimeMillis());
  }

  /** notify the world that this particular map is no longer updating */
  public static void notifyUpdateDone(int mapID) {
    updateInProgressMaps.remove(mapID);
  }

  /**
   * The cursor must be positioned on a row with all four COORD columns; getColumnIndexOrThrow
   * throws IllegalArgumentException otherwise.
   */
  public static void setBoundaries(Cursor c,Map map) {
    MapBoundary mapBoundary = new MapBoundary(getD(c, "COORD1_LONGITUDE"), 
        getD(c, "COORD1_LATITUDE"), 
        getD(c, "COORD2_LONGITUDE"), 
        getD(c, "COORD2_LATITUDE"));
    Rect boundary = new Rect(getIxE6(c, "COORD1_LONGITUDE"), 
        getIxE6(c, "COORD2_LATITUDE"), 
        getIxE6(c, "COORD2_LONGITUDE"), 
        getIxE6(c, "COORD1_LATITUDE")); // latitudes switched

    map.setMapBoundary(mapBoundary);
    map.setBoundary(boundary);
  }

  private static int getI(Cursor c, String col) {
    return c.getInt(c.getColumnIndexOrThrow(col));
  }
  private static String getS(Cursor c, String col) {
    return c.getString(c.getColumnIndexOrThrow(col));
  }
  private static double getD(Cursor c, String col) {
    return c.getDouble(c.getColumnIndexOrThrow(col));
  }
  private static int getIxE6(Cursor c, String col) {
    return (int) (getD(c, col) * Map.MICRO_DEGREE);
  }

  public static final double toDegrees(int microDeg) {
    // Scales down by one million, so 12345678 becomes 12.345678.
    return (double) microDeg/1000000d;
  }

  private static String getLocationKey(double lat, double lon) {
    return ""+lat+"|"+lon;
  }
}
