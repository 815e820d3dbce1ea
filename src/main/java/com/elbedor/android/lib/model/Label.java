/*
 * A named label that can be enabled or disabled, carrying a row id and a hub id. It is read from a
 * database Cursor and turned into ContentValues for an insert or an update.
 */
package com.elbedor.android.lib.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Calendar;

public class Label {

    private long id;
    private long hubId;
    private String name;
    private boolean enabled;

    public Label(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public Label(Cursor c) {
        this.setId(c.getLong(c.getColumnIndex("_id")));
        this.setHubId(c.getLong(c.getColumnIndex("hubId")));
        this.setName(c.getString(c.getColumnIndex("name")));
        // Enabled is stored as an integer, and only 1 reads as true.
        this.setEnabled(c.getInt(c.getColumnIndex("enabled")) == 1);
    }

    /**
     * Insert values (forUpdate false) set createDate and modifyDate to now, with deleted and
     * syncDate at 0. Update values set only modifyDate and the deleted flag. The id is never
     * included.
     */
    public ContentValues getContentValues(boolean forUpdate, boolean markDeleted) {
        ContentValues cv = new ContentValues();
        cv.put("hubId", hubId);
        cv.put("name", name);
        cv.put("enabled", enabled ? 1 : 0);

        if (forUpdate) {
            cv.put("modifyDate", Calendar.getInstance().getTimeInMillis());
            cv.put("deleted", markDeleted ? 1 : 0);
        } else {
            // Each timestamp calls Calendar separately, so createDate and modifyDate can differ by
            // a few milliseconds.
            cv.put("createDate", Calendar.getInstance().getTimeInMillis());
            cv.put("modifyDate", Calendar.getInstance().getTimeInMillis());
            cv.put("deleted", 0);
            cv.put("syncDate", 0);
        }

        return cv;
    }

	/* getters/setters */

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getHubId() {
        return hubId;
    }

    public void setHubId(long hubId) {
        this.hubId = hubId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
