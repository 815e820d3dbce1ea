/*
 * Keeps a hub message in two tables. Its content goes to messages through Persistable, with the
 * hub's id as _id, and the user's state goes to usermessages under the same _id. Reads come from
 * the messages/usermessages left join, so a message the user never touched still appears, with no
 * seen date. query builds every list, loadFromDb refreshes one message in place, and persist
 * writes the content first and then updates or inserts the user's row.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Discover message (a story, its places and tags) as the hub sends it, with the user's state of
 * it: when it was seen, whether it is liked, and what brought it. Its id is the hub's.
 */
public class HubMessage extends Persistable {

	public enum MessageTrigger {
		IMPLICIT_BY_POI_SAVE, BROWSE_BY_DESTINATION
	}

	/**
	 * Positions matter here: 9 to 12 are the sync columns handed to Persistable, and 13 to 15 are
	 * the user's state from the left join.
	 */
	private static final String[] PROJECTION = { "messages._id", "messages.type", "messages.title", "messages.subTitle",
			"messages.title_en", "messages.url", "messages.bgImageUrl", "messages.uniqueIds", "messages.tagIds",
			"messages.createDate", "messages.modifyDate", "messages.syncDate", "messages.deleted", "usermessages.seenOn",
			"usermessages.liked", "usermessages.deliveryTrigger" };

	@Expose
	private Long id;
	@Expose
	private String type;
	@Expose
	private String title;
	@Expose
	private String subTitle;
	@Expose
	private String title_en;
	@Expose
	private String url;
	@Expose
	private String bgImageUrl;
	@Expose
	private ArrayList<Long> uniqueIds;
	@Expose
	private ArrayList<Long> tagIds;

	/**
	 * False for a message built from JSON until it is first stored. It decides whether _id is
	 * written and whether an item URI exists.
	 */
	private boolean persisted;
	private Long seenOn;
	private boolean liked;
	private String trigger;
	/**
	 * Written to usermessages.deleted, not messages.deleted, so it hides the message while leaving
	 * the hub's content row as it is.
	 */
	private boolean deletedByUser;

	HubMessage() {
		super((Parcel) null);
	}

	private HubMessage(Cursor c) {
		super(c, 9, 10, 11, 12);
		read(c);
	}

	private void read(Cursor c) {
		// read also runs from loadFromDb, where no constructor has read the sync columns.
		readSyncColumns(c, 9, 10, 11, 12);
		id = c.getLong(0);
		type = c.getString(1);
		title = c.getString(2);
		subTitle = c.getString(3);
		title_en = c.getString(4);
		url = c.getString(5);
		bgImageUrl = c.getString(6);
		uniqueIds = toIds(c.getString(7));
		tagIds = toIds(c.getString(8));
		// isNull keeps seenOn null, rather than 0, both for a missing usermessages row and for a
		// message not yet seen.
		seenOn = c.isNull(13) ? null : c.getLong(13);
		liked = c.getInt(14) == 1;
		trigger = c.getString(15);
		// Anything read from the store counts as stored, so toContentValues leaves out _id and
		// getItemContentUri returns the row's URI.
		persisted = true;
	}

	/** Null for none, as the hub leaves them out. */
	private static ArrayList<Long> toIds(String joined) {
		// For example, "3,17" gives [3, 17], while null or "" gives null. A part that is not a
		// number throws NumberFormatException.
		if (TextUtils.isEmpty(joined)) {
			return null;
		}
		ArrayList<Long> ids = new ArrayList<>();
		for (String id : joined.split(",")) {
			ids.add(Long.valueOf(id));
		}
		return ids;
	}

	private static List<HubMessage> query(ContentResolver cr, String selection, String... selectionArgs) {
		List<HubMessage> messages = new ArrayList<>();
		// The selection is joined with both deleted flags; for example, queryVisible's "1" becomes
		// "1 AND messages.deleted=0 AND …". IFNULL lets through messages with no usermessages row,
		// whose joined columns are NULL.
		Cursor c = cr.query(HubContract.Messages.buildUserMessagesUri(), PROJECTION, selection + " AND messages.deleted=0 AND IFNULL(usermessages.deleted, 0)=0",
				selectionArgs, "messages.createDate DESC");
		try {
			while (c.moveToNext()) {
				messages.add(new HubMessage(c));
			}
		} finally {
			c.close();
		}
		return messages;
	}

	public static HubMessage queryByLocalId(ContentResolver cr, Long id) {
		List<HubMessage> messages = query(cr, "messages._id=?", String.valueOf(id));
		return messages.isEmpty() ? null : messages.get(0);
	}

	/** The stored messages, newest first. */
	public static List<HubMessage> queryVisible(ContentResolver cr) {
		return query(cr, "1");
	}

	public static List<HubMessage> queryLiked(ContentResolver cr) {
		// Messages with no usermessages row have a NULL liked and are left out.
		return query(cr, "usermessages.liked=1");
	}

	public static int queryNumberOfUnseenMessages(ContentResolver cr) {
		// Includes messages with no usermessages row, since the left join gives them a NULL
		// seenOn.
		return query(cr, "usermessages.seenOn IS NULL").size();
	}

	/** Takes the user's state of this message from the store, if it has the message. */
	public void loadFromDb(ContentResolver cr) {
		Cursor c = cr.query(HubContract.Messages.buildUserMessagesUri(), PROJECTION, "messages._id=?",
				new String[] { String.valueOf(id) }, null);
		try {
			// If the store lacks the message, the fields stay as they were, for example as they
			// came from the hub's JSON.
			if (c.moveToFirst()) {
				read(c);
			}
		} finally {
			c.close();
		}
	}

	/** Stores the message, then the user's state of it. */
	@Override
	public void persist(ContentResolver cr, Date now, boolean synced) {
		// The messages row is written first so it exists before its user row.
		super.persist(cr, now, synced);
		ContentValues cv = new ContentValues();
		cv.put("seenOn", seenOn);
		cv.put("liked", liked ? 1 : 0);
		cv.put("deliveryTrigger", trigger);
		cv.put("deleted", deletedByUser ? 1 : 0);
		// modifyDate is set on every write. syncDate is set only when the write comes from a sync,
		// so an unsynced update keeps the old value.
		cv.put("modifyDate", now.getTime());
		if (synced) {
			cv.put("syncDate", now.getTime());
		}
		// The row URI makes the provider add _id=?. Zero rows changed means no user row exists
		// yet, so one is inserted with the message's _id, a createDate, and a syncDate of 0 unless
		// synced.
		if (cr.update(ContentUris.withAppendedId(HubContract.UserMessages.getContentUri(), id), cv, null, null) == 0) {
			cv.put("_id", id);
			cv.put("createDate", now.getTime());
			cv.put("syncDate", synced ? now.getTime() : 0);
			cr.insert(HubContract.UserMessages.getContentUri(), cv);
		}
	}

	/** The first of the message's tags that is a destination, or null. */
	public HubTag getFirstDesinationTag(ContentResolver cr) {
		if (tagIds != null) {
			for (Long tagId : tagIds) {
				// Each tag id costs one query, and the order of tagIds decides which destination
				// is returned.
				HubTag tag = HubTag.queryByLocalId(cr, tagId, HubTag.TagType.Destination);
				if (tag != null) {
					return tag;
				}
			}
		}
		return null;
	}

	public Long getFirstDestinationTagId(ContentResolver cr) {
		HubTag tag = getFirstDesinationTag(cr);
		return tag != null ? tag.getId() : null;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	/** The user removed the message from Discover; written on the next persist. */
	public void setDeletedByUser() {
		deletedByUser = true;
	}

	public boolean isSeen() {
		return seenOn != null;
	}

	public void setSeenOn(Date seenOn) {
		this.seenOn = seenOn.getTime();
	}

	/** The name of the MessageTrigger that brought the message, or null. */
	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(MessageTrigger trigger) {
		this.trigger = trigger.name();
	}

	public Long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public String getTitle_en() {
		return title_en;
	}

	public String getUrl() {
		return url;
	}

	public String getBgImageUrl() {
		return bgImageUrl;
	}

	/** The places of the message, null for none. */
	public ArrayList<Long> getUniqueIds() {
		return uniqueIds;
	}

	public ArrayList<Long> getTagIds() {
		return tagIds;
	}

	@Override
	protected void setItemContentUri(Uri uri) {
		// Only marks the message as stored; id is already the hub's, so nothing is taken from the
		// URI.
		persisted = true;
	}

	@Override
	protected Uri getItemContentUri() {
		return persisted ? ContentUris.withAppendedId(HubContract.Messages.getContentUri(), id) : null;
	}

	@NonNull
	@Override
	protected Uri getContentUri() {
		return HubContract.Messages.getContentUri();
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		if (!persisted) {
			// A new message is inserted under the hub's id; once stored, _id is left out of the
			// update values.
			cv.put("_id", id);
		}
		cv.put("type", type);
		cv.put("title", title);
		cv.put("subTitle", subTitle);
		cv.put("title_en", title_en);
		cv.put("url", url);
		cv.put("bgImageUrl", bgImageUrl);
		cv.put("uniqueIds", uniqueIds != null ? TextUtils.join(",", uniqueIds) : null);
		cv.put("tagIds", tagIds != null ? TextUtils.join(",", tagIds) : null);
		return cv;
	}

	@NonNull
	@Override
	protected DeletionMode getDeletionMode() {
		return DeletionMode.FLAG;
	}
}
