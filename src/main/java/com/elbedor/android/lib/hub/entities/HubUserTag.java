package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.elbedor.android.lib.hub.database.HubContract;

/** The user's selection of a tag (HubContract's usertags). */
public class HubUserTag {

	/** Where the user selected or deselected a tag. */
	public enum UserTagUpdateSource {
		InterestSelectionScreen
	}

	/** Selects the tag for the user, or deselects it (its row flagged deleted), to be synced. */
	public static void setSelected(ContentResolver cr, HubTag tag, boolean selected) {
		long now = System.currentTimeMillis();
		ContentValues cv = new ContentValues();
		cv.put("modifyDate", now);
		// Deselecting flags the row rather than removing it, so the sync still sees the change.
		cv.put("deleted", selected ? 0 : 1);
		String[] tagId = { String.valueOf(tag.getId()) };
		// One row per tag: an existing row, a flagged one included, is updated instead of
		// inserting a second.
		try (Cursor c = cr.query(HubContract.UserTags.getContentUri(), new String[] { "_id" }, "tagId=?", tagId, null)) {
			if (c.moveToFirst()) {
				cr.update(HubContract.UserTags.getContentUri(), cv, "tagId=?", tagId);
				return;
			}
		}
		cv.put("tagId", tag.getId());
		cv.put("createDate", now);
		// 0 marks the row as never synced.
		cv.put("syncDate", 0);
		cr.insert(HubContract.UserTags.getContentUri(), cv);
	}
}
