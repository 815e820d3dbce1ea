/*
 * A hub object holding one notification's text, type, status and creation time; its persist
 * override does nothing.
 */
package com.elbedor.android.lib.hub.model;

import android.database.sqlite.SQLiteDatabase;

public class ULMHubNotification extends ULMHubObject {
    public Integer textId;
    public String message;
    public Long mapObjId;
    public Integer type;
    public Integer status;
    public Integer created;

    @Override
    public void persist(SQLiteDatabase db, boolean assignID) {

    }
}
