/*
 * A hub object for an abuse report, constructed from a type and an object number, whose
 * persistence hooks all do nothing.
 */
package com.elbedor.android.lib.hub.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ULMHubReportAbuse extends ULMHubObject {

    public ULMHubReportAbuse(Integer type, Integer obj) {

    }

    @Override
    public void persist(SQLiteDatabase db, boolean assignId) {

    }

    @Override
    public void refresh(SQLiteDatabase db) {

    }

    @Override
    public void setValuesFromResultSet(Cursor rs) {

    }
}
