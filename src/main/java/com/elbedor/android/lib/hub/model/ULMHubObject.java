/*
 * Base class for the hub model objects. It implements the persistence interface with empty
 * persist, refresh and cursor-loading defaults, which subclasses may override. It also holds the
 * package-visible state and id fields that subclasses fill in and that the interface accessors
 * read.
 */
package com.elbedor.android.lib.hub.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.lib.hub.IULMHubPersistence;
import com.elbedor.android.lib.hub.OBJ_STATE;

public abstract class ULMHubObject implements IULMHubPersistence {
    OBJ_STATE currentState;
    OBJ_STATE oldState;

    boolean persisted;
    Integer lastUpdated;
    Long hubID;
    Long id;

    int delay;

    @Override
    public void persist(SQLiteDatabase db, boolean assignID) {
    }

    @Override
    public void refresh(SQLiteDatabase db) {

    }

    @Override
    public void setValuesFromResultSet(Cursor rs) {

    }

    @Override
    public boolean persisted() {
        return persisted;
    }

    @Override
    public int lastUpdated() {
        // Unboxes lastUpdated, so the field must be set first; a null value throws
        // NullPointerException here.
        return lastUpdated;
    }

    @Override
    public int delay() {
        return delay;
    }

    int getDelay() {
        return delay;
    }
}
