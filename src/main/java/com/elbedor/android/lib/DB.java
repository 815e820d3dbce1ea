package com.elbedor.android.lib;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * This class contains helper functions for database
 */
public class DB {

  /** caches column indices */
  private static int getIndexAndRemember(Cursor c, String col, HashMap<String,Integer> cIDX) {
    // With a map, each column's index is looked up once and then reused; the map must belong to
    // the same cursor's column layout, or cached indices point at wrong columns.
    int idx;
    if(cIDX!=null) {
      Integer colID = cIDX.get(col);
      if(colID!=null) {
        idx = colID;
      } else {
        colID = c.getColumnIndexOrThrow(col);
        cIDX.put(col, colID);
        idx = colID;
      }
    } else {
      // Without a map, every call looks up the index again; an unknown column throws
      // IllegalArgumentException.
      idx = c.getColumnIndexOrThrow(col);
    }
    return idx;
  }

  /** tells whether a column exists or not */
  public static boolean hasColumn(Cursor c, String col) {
    return c.getColumnIndex(col)!=-1;
  }

  /** tells whether a column exists and is not null */
  public static boolean hasColumnNotNull(Cursor c, String col, HashMap<String,Integer> cIDX) {
    // hasColumn is checked first so that a missing column yields false instead of the throwing
    // lookup.
    return hasColumn(c,col) && !c.isNull(getIndexAndRemember(c, col, cIDX));
  }

  /** tells whether a column exists or not */
  public static boolean hasColumn(SQLiteDatabase db, String tableName, String col) {
    boolean ret = false;
    try {
      // LIMIT 1 is enough because only the column names of the result are inspected, not its rows.
      Cursor c = db.rawQuery("SELECT * FROM "+tableName+" LIMIT 1",null);
      ret = hasColumn(c,col);
      c.close();
    } catch (SQLException e) {
      // table does not exist yet
    }
    // Stays false when the query fails, so a missing table reads as a missing column.
    return ret;
  }

  /** Thin wrapper around get to avoid nullpointer exceptions in string handling */
  public static String get(Cursor c, String col, HashMap<String,Integer> cIDX) {
    String out = c.getString(getIndexAndRemember(c, col, cIDX));
    // SQL NULL comes back as an empty string, so callers cannot tell NULL from "".
    if(out==null) out = "";
    return out;
  }

  public static double getD(Cursor c, String col, HashMap<String,Integer> cIDX) {
    return c.getDouble(getIndexAndRemember(c, col, cIDX));
  }

  public static int getI(Cursor c, String col, HashMap<String,Integer> cIDX) {
    return c.getInt(getIndexAndRemember(c, col, cIDX));
  }
  public static long getL(Cursor c, String col, HashMap<String,Integer> cIDX) {
    return c.getLong(getIndexAndRemember(c, col, cIDX));
  }
  /**
   * Short alias of getI; l and s below are likewise aliases of getL and get.
   */
  public static int i(Cursor c, String col, HashMap<String,Integer> cIDX) {
    return getI(c, col, cIDX);
  }
  public static float getF(Cursor c, String col, HashMap<String,Integer> cIDX){
    return c.getFloat(getIndexAndRemember(c, col, cIDX));
  }
  public static long l(Cursor c, String col, HashMap<String,Integer> cIDX){
    return c.getLong(getIndexAndRemember(c, col, cIDX));
  }
  public static String s(Cursor c, String col, HashMap<String,Integer> cIDX) {
    return get(c, col, cIDX);
  }

}
