/*
 * A listplaces row that links a list to a place and is soft-deleted so the removal can be synced.
 * It is built either for a new link from a Place or from a row of the listplaces/places join,
 * whose coordinates give location. Only listId and placeId are written back.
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
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.poi.entities.Place;

/** A place in a list, with where the place is. */
public class HubListPlace extends Persistable {

	/** On HubContract.ListPlaces.buildJoinedUri(). */
	static final String[] PROJECTION = { "listplaces._id", "listplaces.listId", "listplaces.placeId", "listplaces.createDate",
			"listplaces.modifyDate", "listplaces.syncDate", "listplaces.deleted", "places.latitude", "places.longitude" };

	private Long id;
	private final long listId;
	private final long placeId;
	private final GeoPoint location;

	/**
	 * The place's id and location are taken at construction; later changes to the place do not
	 * reach this object.
	 */
	HubListPlace(long listId, Place place) {
		super((Parcel) null);
		this.listId = listId;
		this.placeId = place.getId();
		this.location = place.getLocation();
	}

	HubListPlace(Cursor c) {
		// Positions 3 to 6 are createDate, modifyDate, syncDate and deleted in PROJECTION, handed
		// to Persistable.
		super(c, 3, 4, 5, 6);
		id = c.getLong(0);
		listId = c.getLong(1);
		placeId = c.getLong(2);
		// Positions 7 and 8 are places.latitude and places.longitude, so the cursor must come from
		// the joined URI.
		location = new GeoPoint(c.getDouble(7), c.getDouble(8));
	}

	long getPlaceId() {
		return placeId;
	}

	public GeoPoint getLocation() {
		return location;
	}

	void delete(ContentResolver cr) {
		// Flags the row instead of removing it (DeletionMode.FLAG), so the deletion is stored and
		// can be synced. HubList also drops the object from its in-memory list.
		setDeleted(true);
		persist(cr);
	}

	@Override
	protected void setItemContentUri(Uri uri) {
		// Takes the new row id from the URI the insert returns; for example, …/listplaces/12 gives
		// 12.
		id = ContentUris.parseId(uri);
	}

	@Override
	protected Uri getItemContentUri() {
		return id != null ? ContentUris.withAppendedId(HubContract.ListPlaces.getContentUri(), id) : null;
	}

	@NonNull
	@Override
	protected Uri getContentUri() {
		return HubContract.ListPlaces.getContentUri();
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("listId", listId);
		cv.put("placeId", placeId);
		return cv;
	}

	@NonNull
	@Override
	protected DeletionMode getDeletionMode() {
		return DeletionMode.FLAG;
	}
}
