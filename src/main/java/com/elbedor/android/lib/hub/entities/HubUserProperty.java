/*
 * Stores one key/value property of the user in HubContract.UserProperties through Persistable,
 * which handles inserting, updating and the date columns. New values come from the key
 * constructors, and stored rows come from the Cursor constructor. Before saving, persist looks up
 * an existing row by key, so that an unsaved instance updates that row instead of adding a second
 * one. Deletion only flags the row. getNumberValue falls back to reading the text as a number.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.NonNull;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.google.gson.annotations.Expose;

import java.util.Date;

/** A value the hub keeps for the user under a key, as a number or as text. */
public class HubUserProperty extends Persistable {

	/**
	 * Column order matters: the Cursor constructor reads indices 0 to 3 itself and passes 4 to 7
	 * to Persistable.
	 */
	public static final String[] PROJECTION = { "_id", "key", "stringValue", "numberValue", "createDate", "modifyDate", "syncDate", "deleted" };

	/**
	 * Null until a row is known; it is set from a cursor, by the key lookup in persist, or from
	 * the Uri of an insert.
	 */
	private Long id;
	@Expose
	private final String key;
	@Expose
	private String stringValue;
	@Expose
	private Long numberValue;

	public HubUserProperty(String key) {
		// The cast chooses the Parcel overload of the superclass constructor.
		super((Parcel) null);
		this.key = key;
	}

	public HubUserProperty(String key, String value) {
		this(key);
		stringValue = value;
	}

	public HubUserProperty(String key, Long value) {
		this(key);
		numberValue = value;
	}

	/** A cursor with the columns of PROJECTION. */
	public HubUserProperty(Cursor c) {
		// 4, 5, 6 and 7 are the createDate, modifyDate, syncDate and deleted positions in
		// PROJECTION.
		super(c, 4, 5, 6, 7);
		id = c.getLong(0);
		key = c.getString(1);
		stringValue = c.getString(2);
		// The isNull check keeps a NULL column as null instead of the 0 that getLong gives.
		numberValue = c.isNull(3) ? null : c.getLong(3);
	}

	public String getKey() {
		return key;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	/** The number, or the text read as a number (null if it is none); the default when there is no value. */
	public Long getNumberValue(Long defaultValue) {
		if (numberValue != null) {
			return numberValue;
		}
		if (stringValue == null) {
			return defaultValue;
		}
		try {
			// Trimming lets " 42 " read as 42. Text such as "4x" gives null, not the default.
			return Long.valueOf(stringValue.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setNumberValue(Long numberValue) {
		this.numberValue = numberValue;
	}

	/** A new property replaces the stored one of its key, a deleted one included. */
	@Override
	public void persist(ContentResolver cr, Date now, boolean synced) {
		if (id == null) {
			// The lookup runs only for an instance without an id. With no match, id stays null and
			// the superclass inserts a row.
			Cursor c = cr.query(HubContract.UserProperties.getContentUri(), new String[] { "_id" }, "key=?", new String[] { key }, null);
			try {
				if (c.moveToFirst()) {
					id = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		super.persist(cr, now, synced);
	}

	@Override
	protected void setItemContentUri(Uri uri) {
		// Keeping the inserted row's id makes later persist calls update that row.
		id = ContentUris.parseId(uri);
	}

	@Override
	protected Uri getItemContentUri() {
		// Null here means no stored row is known yet.
		return id != null ? ContentUris.withAppendedId(HubContract.UserProperties.getContentUri(), id) : null;
	}

	@NonNull
	@Override
	protected Uri getContentUri() {
		return HubContract.UserProperties.getContentUri();
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("stringValue", stringValue);
		// A null numberValue is stored as SQL NULL.
		cv.put("numberValue", numberValue);
		return cv;
	}

	@NonNull
	@Override
	protected DeletionMode getDeletionMode() {
		// Rows are flagged deleted, not removed, so persist's key lookup can still find and reuse
		// them.
		return DeletionMode.FLAG;
	}

	@Override
	public String toString() {
		return "HubUserProperty{key='" + key + "', stringValue='" + stringValue + "', numberValue=" + numberValue + '}';
	}
}
