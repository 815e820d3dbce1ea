package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.poi.online.OnlineBoundary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A list of saved places, with the icon and colour its places have on the map. Its boundary is
 * the map that covers most of its places; it is worked out again (reCalcBoundaryId) once places
 * came or went.
 */
public class HubList extends Persistable {

	public enum ListType {
		PRIVATE
	}

	public enum ListSort {
		LAST_INTERACTION, NAME_ALPHABETICAL, DISTANCE, BOUNDARY_ALPHABETICAL
	}

	/** The icon of a list's places on the map: the place's category icon, or the list's own. */
	public enum HubListIcon {
		ICON_POI_CAT(0), ICON_1(R.drawable.list_map_icon_1), ICON_2(R.drawable.list_map_icon_2),
		ICON_3(R.drawable.list_map_icon_3), ICON_4(R.drawable.list_map_icon_4), ICON_5(R.drawable.list_map_icon_5),
		ICON_6(R.drawable.list_map_icon_6), ICON_7(R.drawable.list_map_icon_7), ICON_8(R.drawable.list_map_icon_8),
		ICON_9(R.drawable.list_map_icon_9), ICON_10(R.drawable.list_map_icon_10);

		private final int drawableResourceId;

		HubListIcon(int drawableResourceId) {
			this.drawableResourceId = drawableResourceId;
		}

		/** 0 for ICON_POI_CAT. */
		public int getDrawableResourceId() {
			return drawableResourceId;
		}
	}

	private static final int[] COLORS = { R.color.list_color_1, R.color.list_color_2, R.color.list_color_3, R.color.list_color_4,
			R.color.list_color_5, R.color.list_color_6, R.color.list_color_7, R.color.list_color_8, R.color.list_color_9,
			R.color.list_color_10 };

	/**
	 * Read by index in HubList(Cursor), and 7 to 10 are handed to Persistable as the sync columns.
	 * A new column goes at the end, or those indexes move.
	 */
	static final String[] PROJECTION = { "lists._id", "lists.name", "lists.type", "lists.icon", "lists.color", "lists.boundaryId",
			"lists.boundaryIdDirty", "lists.createDate", "lists.modifyDate", "lists.syncDate", "lists.deleted" };

	/** Most recently changed places first, then the newest lists. */
	private static final String ORDER_LAST_INTERACTION = "COALESCE((SELECT MAX(listplaces.modifyDate) FROM listplaces "
			+ "WHERE listplaces.listId = lists._id), lists.createDate) DESC";

	/**
	 * Set by setItemContentUri from a row URI. It is null for a list not yet stored, and
	 * getItemContentUri then returns null.
	 */
	private Long id;
	private String name;
	private final ListType type;
	private HubListIcon icon;
	private int color;
	private Integer boundaryId;
	private boolean boundaryIdDirty;
	private final List<HubListPlace> listPlaces = new ArrayList<>();

	/** A new list, in the next colour of the palette. */
	public HubList(Context context, ListType type, String name) {
		super((Parcel) null);
		this.type = type;
		this.name = name;
		icon = HubListIcon.ICON_POI_CAT;
		// The colour cycles with the number of lists not deleted. For example, 12 lists and 10
		// colours give list_color_3 (12 % 10 = 2).
		color = ContextCompat.getColor(context, COLORS[queryUIListCount(context.getContentResolver()) % COLORS.length]);
	}

	private HubList(Cursor c, ContentResolver cr) {
		// Indexes 7 to 10 of PROJECTION are createDate, modifyDate, syncDate and deleted.
		super(c, 7, 8, 9, 10);
		id = c.getLong(0);
		name = c.getString(1);
		// valueOf throws IllegalArgumentException for a stored name that is not a constant, so
		// renaming ListType or HubListIcon constants stops old rows from being read.
		type = ListType.valueOf(c.getString(2));
		icon = HubListIcon.valueOf(c.getString(3));
		color = c.getInt(4);
		boundaryId = c.isNull(5) ? null : c.getInt(5);
		// Only 1 counts as dirty, matching the 1/0 that toContentValues writes.
		boundaryIdDirty = c.getInt(6) == 1;
		// One more query per list, for its places not flagged deleted, with their locations taken
		// from the join.
		Cursor places = cr.query(HubContract.ListPlaces.buildJoinedUri(), HubListPlace.PROJECTION,
				"listplaces.listId=? AND listplaces.deleted=0", new String[] { String.valueOf(id) }, null);
		try {
			while (places.moveToNext()) {
				listPlaces.add(new HubListPlace(places));
			}
		} finally {
			places.close();
		}
	}

	private static List<HubList> query(ContentResolver cr, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
		List<HubList> lists = new ArrayList<>();
		// The selection goes in front of " AND lists.deleted=0", so it must not be null;
		// queryForUI passes "1" for all lists. A selection with OR needs its own parentheses,
		// because AND binds tighter.
		Cursor c = cr.query(uri, PROJECTION, selection + " AND lists.deleted=0", selectionArgs, sortOrder);
		try {
			while (c.moveToNext()) {
				lists.add(new HubList(c, cr));
			}
		} finally {
			c.close();
		}
		return lists;
	}

	/** The lists to show, sorted by last interaction or else by name (DISTANCE and BOUNDARY_ALPHABETICAL are sorted by the caller). */
	public static List<HubList> queryForUI(ContentResolver cr, ListSort sort) {
		return query(cr, HubContract.Lists.getContentUri(), "1", null,
				sort == ListSort.LAST_INTERACTION ? ORDER_LAST_INTERACTION : "lists.name COLLATE NOCASE");
	}

	public static int queryUIListCount(ContentResolver cr) {
		Cursor c = cr.query(HubContract.Lists.getContentUri(), new String[] { "COUNT(*)" }, "lists.deleted=0", null, null);
		try {
			// 0 when the cursor has no row.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public static HubList queryByLocalId(ContentResolver cr, Long id) {
		List<HubList> lists = query(cr, HubContract.Lists.getContentUri(), "lists._id=?", new String[] { String.valueOf(id) }, null);
		// null when no list has that id or the list is flagged deleted.
		return lists.isEmpty() ? null : lists.get(0);
	}

	/** The lists that hold the place of that local id. */
	public static List<HubList> queryContaining(ContentResolver cr, long placeId) {
		return query(cr, HubContract.ListPlaces.buildJoinedUri(), "listplaces.placeId=? AND listplaces.deleted=0",
				new String[] { String.valueOf(placeId) }, "lists.name COLLATE NOCASE");
	}

	/** Names for a new list for the place: after the message's destination, the place's location and its category. */
	public static List<String> getNameSuggestions(Context context, Place place, HubMessage message) {
		// The set drops repeats while keeping this order, e.g. a destination and a location with
		// the same name give one suggestion.
		LinkedHashSet<String> suggestions = new LinkedHashSet<>();
		HubTag destination = message != null ? message.getFirstDesinationTag(context.getContentResolver()) : null;
		if (destination != null && destination.getName() != null) {
			suggestions.add(context.getString(R.string.list_name_suggestion_must_see_places, destination.getName()));
		}
		if (place != null && place.getLocalizedLocationDescription() != null) {
			suggestions.add(context.getString(R.string.list_name_suggestion_must_see_places, place.getLocalizedLocationDescription()));
		}
		if (place != null && place.getDisplayCategoryName() != null) {
			suggestions.add(context.getString(R.string.list_name_suggestion_categories_to_visit, place.getDisplayCategoryName()));
		}
		return new ArrayList<>(suggestions);
	}

	/** Saves the place (stored first if needed) and puts it in this stored list, once. */
	public void addPlace(ContentResolver cr, Place place) {
		// The place is stored first, so that it has the id the new HubListPlace takes.
		if (!place.isPersisted() || !place.isSaved()) {
			place.setSaved(true);
			place.persist(cr);
		}
		// Already in the list: nothing is written, and boundaryIdDirty stays as it was.
		for (HubListPlace listPlace : listPlaces) {
			if (listPlace.getPlaceId() == place.getId()) {
				return;
			}
		}
		// id is this list's own, so the list has to be stored already: unboxing a null id throws
		// NullPointerException.
		HubListPlace listPlace = new HubListPlace(id, place);
		listPlace.persist(cr);
		listPlaces.add(listPlace);
		// The boundary is only flagged here; reCalcBoundaryId works it out later.
		boundaryIdDirty = true;
		persist(cr);
	}

	/** Takes the place out of this list; a place that is then in no list is no longer saved. */
	public void removePlace(ContentResolver cr, Place place) {
		Iterator<HubListPlace> iterator = listPlaces.iterator();
		while (iterator.hasNext()) {
			HubListPlace listPlace = iterator.next();
			// Every entry for the place is taken out, not just the first.
			if (Objects.equals(listPlace.getPlaceId(), place.getId())) {
				listPlace.delete(cr);
				iterator.remove();
			}
		}
		// Set and written even when the place was not in the list.
		boundaryIdDirty = true;
		persist(cr);
		// Runs after the entry has been flagged deleted and written.
		if (place.getLists(cr).isEmpty()) {
			place.setSaved(false);
			place.persist(cr);
		}
	}

	/** Flags the list deleted; its places are taken out first (removePlace). */
	public void delete(ContentResolver cr) {
		// Only the list row is flagged; its listplaces rows stay as they are.
		setDeleted(true);
		persist(cr);
	}

	/** The ids of the first-level categories of the list's places. */
	public Collection<String> queryDistinctPrimaryCategories(ContentResolver cr) {
		LinkedHashSet<String> categories = new LinkedHashSet<>();
		Cursor c = cr.query(HubContract.ListPlaces.buildJoinedUri(), new String[] { "places.offlineCategoryId" },
				"listplaces.listId=? AND listplaces.deleted=0", new String[] { String.valueOf(id) }, null);
		try {
			while (c.moveToNext()) {
				// Read as strings; each category is kept once, in the order first seen.
				categories.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return categories;
	}

	/** Finds the downloaded map that covers most places again; true if the boundary changed. */
	public boolean reCalcBoundaryId(ContentResolver cr) {
		Map<Integer, Integer> counts = new HashMap<>();
		Integer best = null;
		for (HubListPlace listPlace : listPlaces) {
			GeoPoint location = listPlace.getLocation();
			int mapId = MapProvider.getInstance().getMapIdAt(location.getLatitude(), location.getLongitude());
			// A mapId of 0 or below means no map there, and that place does not count.
			if (mapId > 0) {
				counts.merge(mapId, 1, Integer::sum);
				// best moves only when a map passes it strictly, so on a tie the map that reached
				// the count first keeps it: A, B, A, B keeps A.
				if (best == null || counts.get(mapId) > counts.get(best)) {
					best = mapId;
				}
			}
		}
		// With no place on a map, best is null. changed is also true on a change from or to null.
		boolean changed = !Objects.equals(best, boundaryId);
		boundaryId = best;
		boundaryIdDirty = false;
		// Written even when nothing changed, so that the dirty flag is cleared in the row.
		persist(cr);
		return changed;
	}

	public boolean isBoundaryIdDirty() {
		return boundaryIdDirty;
	}

	public Integer getBoundaryId() {
		return boundaryId;
	}

	public OnlineBoundary getBoundary() {
		return boundaryId != null ? OnlineBoundary.queryById(boundaryId) : null;
	}

	public Map<String, Object> getTrackingParams() {
		Map<String, Object> params = new HashMap<>();
		params.put("list_type", type.name());
		// list_size counts the loaded places that are not flagged deleted.
		params.put("list_size", size());
		return params;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int size() {
		return listPlaces.size();
	}

	public Collection<HubListPlace> getListPlaces() {
		// The field itself, not a copy.
		return listPlaces;
	}

	public HubListIcon getIcon() {
		return icon;
	}

	@Override
	protected void setItemContentUri(Uri uri) {
		id = ContentUris.parseId(uri);
	}

	@Override
	protected Uri getItemContentUri() {
		return id != null ? ContentUris.withAppendedId(HubContract.Lists.getContentUri(), id) : null;
	}

	@NonNull
	@Override
	protected Uri getContentUri() {
		return HubContract.Lists.getContentUri();
	}

	@Override
	protected ContentValues toContentValues() {
		// The sync columns are not put here. name has to be set, as lists.name is NOT NULL.
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("type", type.name());
		cv.put("icon", icon.name());
		cv.put("color", color);
		cv.put("boundaryId", boundaryId);
		cv.put("boundaryIdDirty", boundaryIdDirty ? 1 : 0);
		return cv;
	}

	@NonNull
	@Override
	protected DeletionMode getDeletionMode() {
		// FLAG sets deleted instead of removing the row, so that the deletion can be synced.
		return DeletionMode.FLAG;
	}
}
