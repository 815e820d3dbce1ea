package com.elbedor.android.lib.hub;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Contract for hub objects that are stored in SQLite.
 */
public interface IULMHubPersistence {
	/**
	 * @return true if it is persisted, false otherwise
	 */
	boolean persisted();
	/**
	 * No unit or epoch is fixed by this interface; implementers must agree.
	 */
	int lastUpdated();
	int delay();
	
	/**
	 * Persist all the changes in database
	 */
	void persist(SQLiteDatabase db, boolean b);

	/**
	 * Fills fields from the cursor's current row; the cursor must already be positioned on a row.
	 */
	void setValuesFromResultSet(Cursor cursor);
	
	/**
	 * before persisting refresh the objects if it persisted previously
	 */
	void refresh(SQLiteDatabase db);
}
