package com.elbedor.android.lib.db.supertypes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An open helper for a database file at an absolute path that is opened without the localized
 * collators, as the map databases are.
 */
public abstract class NoLocalizedCollatorsSQLiteOpenHelper extends SQLiteOpenHelper {

	public NoLocalizedCollatorsSQLiteOpenHelper(Context context, String absolutePath, CursorFactory factory, int version) {
		super(context, absolutePath, factory, version);
		// The factory is given again because these params are used in place of the defaults;
		// setOpenParams needs API level 28.
		setOpenParams(new SQLiteDatabase.OpenParams.Builder().setCursorFactory(factory)
				.addOpenFlags(SQLiteDatabase.NO_LOCALIZED_COLLATORS).build());
	}
}
