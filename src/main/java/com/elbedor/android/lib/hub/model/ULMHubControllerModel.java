/*
 * A hub object whose persistence hooks (loading from a cursor, saving and refreshing) are
 * overridden to do nothing.
 */
package com.elbedor.android.lib.hub.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ULMHubControllerModel extends ULMHubObject {

    @Override
    public void setValuesFromResultSet(Cursor rs) {
        
    }

    @Override
    public void persist(SQLiteDatabase db, boolean assignID) {
    }

    @Override
    public void refresh(SQLiteDatabase db) {
        
    }
}
