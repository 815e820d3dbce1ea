package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.database.Cursor;

import com.elbedor.android.lib.hub.database.HubContract;

import java.util.ArrayList;
import java.util.List;

/** A Discover tag, e.g. a destination (a map's city); its id is the hub's. */
public class HubTag {

	public enum TagType {
		Destination
	}

	private final Long id;
	private final String name;
	private final Long imageId;

	/**
	 * Columns are id, localized name and imageId, in the order of query()'s projection.
	 */
	private HubTag(Cursor c) {
		id = c.getLong(0);
		name = c.getString(1);
		imageId = c.isNull(2) ? null : c.getLong(2);
	}

	/** Tags with the user's selections of them; sortOrder may name columns of tags and usertags. */
	private static List<HubTag> query(ContentResolver cr, String selection, String[] selectionArgs, String sortOrder) {
		List<HubTag> tags = new ArrayList<>();
		// The selection is followed by AND, so it must be a condition. Deleted tags are left out.
		// Tags with no usertags row come back too, with null usertags columns.
		Cursor c = cr.query(HubContract.Tags.buildUserTagsUri(),
				new String[] { "tags._id", HubContract.Tags.getLocalizedNameClause(), "tags.imageId" },
				selection + " AND tags.deleted=0", selectionArgs, sortOrder);
		try {
			while (c.moveToNext()) {
				tags.add(new HubTag(c));
			}
		} finally {
			c.close();
		}
		return tags;
	}

	private static HubTag first(List<HubTag> tags) {
		return tags.isEmpty() ? null : tags.get(0);
	}

	public static List<HubTag> query(ContentResolver cr, TagType type, String sortOrder) {
		return query(cr, "tags.type=?", new String[] { type.name() }, sortOrder);
	}

	/** The tags of the type that the user selected. */
	public static List<HubTag> querySelected(ContentResolver cr, TagType type, String sortOrder) {
		return query(cr, "tags.type=? AND usertags._id IS NOT NULL", new String[] { type.name() }, sortOrder);
	}

	public static HubTag queryByLocalId(ContentResolver cr, long id) {
		return first(query(cr, "tags._id=?", new String[] { String.valueOf(id) }, null));
	}

	/**
	 * Package-private for HubMessage. Gives null when the tag exists but has another type.
	 */
	static HubTag queryByLocalId(ContentResolver cr, long id, TagType type) {
		return first(query(cr, "tags._id=? AND tags.type=?", new String[] { String.valueOf(id), type.name() }, null));
	}

	/** The destination tag of a map. */
	public static HubTag queryDestinationTagByMapId(ContentResolver cr, int mapId) {
		// If several destination tags share the map, the first row wins.
		return first(query(cr, "tags.type=? AND tags.mapId=?", new String[] { TagType.Destination.name(), String.valueOf(mapId) }, null));
	}

	public Long getId() {
		return id;
	}

	/** In the user's language, else in English. */
	public String getName() {
		return name;
	}

	public Long getImageId() {
		return imageId;
	}

	@Override
	public boolean equals(Object o) {
		// Equal by id alone, whatever the name or image. id is never null because it comes from
		// getLong.
		return o instanceof HubTag && id.equals(((HubTag) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
