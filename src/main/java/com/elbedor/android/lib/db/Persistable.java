package com.elbedor.android.lib.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * A row of the hub's local store with the sync columns createDate, modifyDate and syncDate (ms)
 * and, unless its DeletionMode is NOT, the deleted flag. A row whose modifyDate is newer than its
 * syncDate has changes the hub has not seen yet.
 */
public abstract class Persistable {

	public enum DeletionMode {
		/** The table has no deleted column. */
		NOT,
		/** Deleting keeps the row, flagged deleted, so that the deletion can be synced. */
		FLAG
	}

	private long createDate;
	private long modifyDate;
	private long syncDate;
	private boolean deleted;

	/** A null parcel makes a new object. */
	protected Persistable(Parcel in) {
		// Read in the order writeToParcel writes: three longs, then the deleted byte.
		if (in != null) {
			createDate = in.readLong();
			modifyDate = in.readLong();
			syncDate = in.readLong();
			deleted = in.readByte() == 1;
		}
	}

	/** Reads the sync columns at these indices; a deleted index of -1 means the table has none. */
	protected Persistable(Cursor c, int createDateColumn, int modifyDateColumn, int syncDateColumn, int deletedColumn) {
		readSyncColumns(c, createDateColumn, modifyDateColumn, syncDateColumn, deletedColumn);
	}

	protected void readSyncColumns(Cursor c, int createDateColumn, int modifyDateColumn, int syncDateColumn, int deletedColumn) {
		createDate = c.getLong(createDateColumn);
		modifyDate = c.getLong(modifyDateColumn);
		syncDate = c.getLong(syncDateColumn);
		// A table without a deleted column reads as not deleted.
		deleted = deletedColumn >= 0 && c.getInt(deletedColumn) == 1;
	}

	protected void writeToParcel(Parcel out) {
		out.writeLong(createDate);
		out.writeLong(modifyDate);
		out.writeLong(syncDate);
		out.writeByte((byte) (deleted ? 1 : 0));
	}

	/** Called with the URI the row got on insert. */
	protected abstract void setItemContentUri(Uri uri);

	/** The row's URI, null while it is not stored. */
	protected abstract Uri getItemContentUri();

	/** Where new rows are inserted. */
	@NonNull
	protected abstract Uri getContentUri();

	/** The values of the row's own columns. */
	protected abstract ContentValues toContentValues();

	@NonNull
	protected abstract DeletionMode getDeletionMode();

	public boolean isPersisted() {
		return getItemContentUri() != null;
	}

	/** Written on the next persist; only for a DeletionMode other than NOT. */
	protected void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void persist(ContentResolver cr) {
		persist(cr, new Date());
	}

	public void persist(ContentResolver cr, Date now) {
		persist(cr, now, false);
	}

	/**
	 * Inserts or updates the row. With synced true the row is as the hub has it (it came from the
	 * hub, or was just sent to it), so it is marked synced at now.
	 */
	public void persist(ContentResolver cr, Date now, boolean synced) {
		ContentValues cv = toContentValues();
		Uri itemUri = getItemContentUri();
		// Every persist stamps modifyDate, even with no change, so the row counts as unsynced
		// unless synced is true.
		modifyDate = now.getTime();
		if (itemUri == null) {
			// createDate is set and written only on insert, so an update never moves it.
			createDate = modifyDate;
		}
		if (synced) {
			// Equal dates mark the row synced; otherwise the old syncDate stays, now older than
			// modifyDate.
			syncDate = modifyDate;
		}
		if (itemUri == null) {
			cv.put("createDate", createDate);
		}
		cv.put("modifyDate", modifyDate);
		cv.put("syncDate", syncDate);
		if (getDeletionMode() != DeletionMode.NOT) {
			cv.put("deleted", deleted ? 1 : 0);
		}
		if (itemUri == null) {
			// The row's URI is kept so that the next persist updates instead of inserting.
			setItemContentUri(cr.insert(getContentUri(), cv));
		} else {
			cr.update(itemUri, cv, null, null);
		}
	}
}
