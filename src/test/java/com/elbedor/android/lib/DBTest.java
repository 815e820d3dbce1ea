/*
 * Checks the column helpers of DB against in-memory SQLite databases. hasColumn must answer false
 * both for a missing column and for a missing table, without throwing. get, hasColumnNotNull and
 * getI read the current cursor row and cache column indices in a map that the caller supplies.
 */
package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The column checks that decide whether a downloaded map database still needs normalising. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {

	@Test
	public void hasColumnTellsAMissingColumnAndAMissingTableApart() {
		// A null path makes an in-memory database, so nothing is written to disk.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE MAPS (id INTEGER, name TEXT)");
		assertTrue(DB.hasColumn(db, "MAPS", "name"));
		assertFalse(DB.hasColumn(db, "MAPS", "normalized"));
		// The wikipedia table was never created, and the call still returns false instead of
		// throwing.
		assertFalse(DB.hasColumn(db, "wikipedia", "normalized"));
		db.close();
	}

	@Test
	public void readsNullAsEmptyAndCachesColumnIndices() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE MAPS (id INTEGER, name TEXT)");
		db.execSQL("INSERT INTO MAPS VALUES (7, NULL)");
		Cursor c = db.rawQuery("SELECT id, name FROM MAPS", null);
		c.moveToFirst();
		HashMap<String, Integer> index = new HashMap<>();
		// SQL NULL comes back as an empty string, not as null.
		assertEquals("", DB.get(c, "name", index));
		assertFalse(DB.hasColumnNotNull(c, "name", index));
		assertEquals(7, DB.getI(c, "id", index));
		// After the first lookup, the caller's map holds name at index 1, its position in SELECT
		// id, name. A map reused across rows therefore skips repeated lookups.
		assertEquals(Integer.valueOf(1), index.get("name"));
		c.close();
		db.close();
	}
}
