/*
 * Holds one user feature: a key with an optional number value and an optional string value, plus a
 * local row id and a deleted flag. Instances come either from the value constructors, with id left
 * at 0, or from a database cursor row. They are written back through getContentValues, whose
 * column names match the ones the cursor constructor reads. Only the key and the two values carry
 * @Expose, so a Gson instance limited to exposed fields serializes just those three.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.db.HubDescriptor;

public class HubUserFeature {

    /**
     * Row id. The value constructors leave it at 0, and getContentUri treats any value not above 0
     * as having no stored row.
     */
    private long id;
    private boolean deleted;

    @Expose String featureKey;
    @Expose Long numberValue;
    @Expose String stringValue;

    public HubUserFeature() {

    }

    /**
     * Key-only form with both values null; for example, new HubUserFeature("AD_FREE") marks a
     * feature as present with no payload.
     */
    public HubUserFeature(String featureKey) {
        this(featureKey, null, null);
    }

    public HubUserFeature(String featureKey, Long numberValue) {
        this(featureKey, numberValue, null);
    }

    public HubUserFeature(String featureKey, String stringValue) {
        this(featureKey, null, stringValue);
    }

    public HubUserFeature(String featureKey, Long numberValue, String stringValue) {
        this.featureKey = featureKey;
        this.numberValue = numberValue;
        this.stringValue = stringValue;
    }

    /**
     * Reads one row by column name. _id is read without a null check, while a null key,
     * numberValue, stringValue or deleted column leaves that field at null or false.
     */
    public HubUserFeature(Cursor cursor) {

        int column;

        column = cursor.getColumnIndex("_id");
        id = cursor.getLong(column);

        column = cursor.getColumnIndex("key");
        if (!cursor.isNull(column))
            featureKey = cursor.getString(column);

        column = cursor.getColumnIndex("numberValue");
        if (!cursor.isNull(column))
            numberValue = cursor.getLong(column);

        column = cursor.getColumnIndex("stringValue");
        if (!cursor.isNull(column))
            stringValue = cursor.getString(column);

        column = cursor.getColumnIndex("deleted");
        if (!cursor.isNull(column))
            deleted = cursor.getInt(column) != 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public void setFeatureKey(String featureKey) {
        this.featureKey = featureKey;
    }

    public Long getNumberValue() {
        return numberValue;
    }

    public void setNumberValue(Long numberValue) {
        this.numberValue = numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns null while id is 0 or below, that is, for a feature that was never loaded from or
     * matched to a stored row.
     */
    public Uri getContentUri() {
        Uri result = null;
        if (id > 0)
            result = HubDescriptor.Feature.getContentUriForId(id);
        return result;
    }

    /**
     * Builds column values for a write, with times in milliseconds. An update sets only
     * modifyDate, and marks the row deleted if either deleted or keepDeletedFlag is true. An
     * insert sets createDate and modifyDate to the same now, writes deleted as it is, and resets
     * syncDate to 0. updateSyncDate then overwrites syncDate with now, so an insert with it set
     * ends with all three dates equal.
     */
    public ContentValues getContentValues(boolean forUpdate, boolean keepDeletedFlag, boolean updateSyncDate) {

        long now = System.currentTimeMillis();
        ContentValues result = new ContentValues();

        result.put("key", featureKey);
        result.put("numberValue", numberValue);
        result.put("stringValue", stringValue);
        if (forUpdate) {
            result.put("modifyDate", now);
            result.put("deleted", (deleted || keepDeletedFlag) ? 1 : 0);
        } else {
            result.put("createDate", now);
            result.put("modifyDate", now);
            result.put("deleted", deleted ? 1 : 0);
            result.put("syncDate", 0);
        }

        if (updateSyncDate)
            result.put("syncDate", now);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HubUserFeature that = (HubUserFeature) o;

        // Equality includes id and deleted, so the same key and values compare unequal under two
        // row ids, or before and after setDeleted.
        if (deleted != that.deleted) return false;
        if (id != that.id) return false;
        if (!featureKey.equals(that.featureKey)) return false;
        if (numberValue != null ? !numberValue.equals(that.numberValue) : that.numberValue != null)
            return false;
        if (stringValue != null ? !stringValue.equals(that.stringValue) : that.stringValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, then mixes in the same fields
        // equals compares, using the multiplier 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (deleted ? 1 : 0);
        result = 31 * result + featureKey.hashCode();
        result = 31 * result + (numberValue != null ? numberValue.hashCode() : 0);
        result = 31 * result + (stringValue != null ? stringValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HubUserFeature{");
        sb.append("id=").append(id);
        sb.append(", deleted=").append(deleted);
        sb.append(", featureKey='").append(featureKey).append('\'');
        sb.append(", numberValue=").append(numberValue);
        sb.append(", stringValue='").append(stringValue).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
