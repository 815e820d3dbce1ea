package com.elbedor.android.lib.poi.entities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.hub.entities.HubPlace;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.GeoPoint;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * A place the user can save, note and put in lists: a row of the hub's places, with whether the
 * user saved it (userplaces) and the user's note (UserPlaceAttributes). Read from the columns of
 * HubContract.Places.ProjectionWithUserPlaces, in their order.
 */
public abstract class Place extends Persistable implements Parcelable {

	public static final Parcelable.Creator<Place> CREATOR = new PlaceFactory();

	public enum Type {
		/** A point of interest known to the hub by its unique id. */
		POI,
		/** A place the user dropped on the map. */
		PRIVATE,
		/** A place made from an address. */
		ADDR
	}

	/**
	 * These are indices into ProjectionWithUserPlaces, like the literal indices in read(). They
	 * must change with that projection's column order.
	 */
	static final int COLUMN_TYPE = 3;
	static final int COLUMN_SAVED = 21;

	private final Type type;
	private Long id;
	private Long uniqueId;
	private Long hubId;
	private String name;
	private String nameEn;
	private String nameDe;
	private String nameFr;
	private String nameEs;
	private String nameIt;
	private double lat;
	private double lng;
	private String locationDescription;
	private String locationDescriptionGlobal;
	private int offlineCategoryId;
	private String onlineCategoryIds;
	private Long messageId;
	private boolean saved;
	private UserPlaceAttributes attributes;

	Place(Type type, String name, double lat, double lng) {
		super((Parcel) null);
		this.type = type;
		this.name = name;
		this.lat = lat;
		this.lng = lng;
	}

	Place(HubPlace place, Type type) {
		this(type, place.getName(), place.getLat(), place.getLng());
		uniqueId = place.getUniqueId();
		hubId = place.getHubId();
		nameEn = place.getNameEn();
		nameDe = place.getNameDe();
		nameFr = place.getNameFr();
		nameEs = place.getNameEs();
		nameIt = place.getNameIt();
		locationDescription = place.getLocationDescription();
		locationDescriptionGlobal = place.getLocationDescriptionGlobal();
		offlineCategoryId = place.getOfflineCategoryId();
		onlineCategoryIds = place.getOnlineCategoryIds();
	}

	/**
	 * A place of a downloaded map's search index, shown under a first-level category; its map
	 * object's id is its unique id at the hub, its hub id is not known.
	 */
	Place(MapObjectIndexable record, Type type, int offlineCategoryId, String locationDescription) {
		this(type, record.name, record.latitude, record.longitude);
		// The map object id becomes the unique id; hubId stays null.
		uniqueId = record.mapobjectID;
		nameEn = record.nameEN;
		nameDe = record.nameDE;
		nameFr = record.nameFR;
		nameEs = record.nameES;
		nameIt = record.nameIT;
		this.offlineCategoryId = offlineCategoryId;
		this.locationDescription = locationDescription;
	}

	/** A cursor with the columns of ProjectionWithUserPlaces, or of ProjectionWithUserPlacesUserPlaceAttributes. */
	Place(Cursor c) {
		// Columns 17 to 20 are the sync columns handled by Persistable.
		super(c, 17, 18, 19, 20);
		type = Type.valueOf(c.getString(COLUMN_TYPE));
		read(c);
	}

	/** After the type, which PlaceFactory has read. */
	Place(Parcel in, Type type) {
		// Reads in the order writeToParcel writes, after the type string and the Persistable part.
		super(in);
		this.type = type;
		// readValue matches writeValue, so null ids survive the parcel.
		id = (Long) in.readValue(null);
		uniqueId = (Long) in.readValue(null);
		hubId = (Long) in.readValue(null);
		name = in.readString();
		nameEn = in.readString();
		nameDe = in.readString();
		nameFr = in.readString();
		nameEs = in.readString();
		nameIt = in.readString();
		lat = in.readDouble();
		lng = in.readDouble();
		locationDescription = in.readString();
		locationDescriptionGlobal = in.readString();
		offlineCategoryId = in.readInt();
		onlineCategoryIds = in.readString();
		messageId = (Long) in.readValue(null);
		saved = in.readByte() == 1;
		// The flag byte tells whether an attributes parcel follows.
		attributes = in.readByte() == 1 ? UserPlaceAttributes.CREATOR.createFromParcel(in) : null;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The type goes first so that PlaceFactory can choose the subclass before reading the
		// rest.
		out.writeString(type.name());
		super.writeToParcel(out);
		out.writeValue(id);
		out.writeValue(uniqueId);
		out.writeValue(hubId);
		out.writeString(name);
		out.writeString(nameEn);
		out.writeString(nameDe);
		out.writeString(nameFr);
		out.writeString(nameEs);
		out.writeString(nameIt);
		out.writeDouble(lat);
		out.writeDouble(lng);
		out.writeString(locationDescription);
		out.writeString(locationDescriptionGlobal);
		out.writeInt(offlineCategoryId);
		out.writeString(onlineCategoryIds);
		out.writeValue(messageId);
		out.writeByte((byte) (saved ? 1 : 0));
		out.writeByte((byte) (attributes != null ? 1 : 0));
		if (attributes != null) {
			attributes.writeToParcel(out, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private void read(Cursor c) {
		// Also rereads the sync columns, so loadFromLocalDb refreshes them along with the fields.
		readSyncColumns(c, 17, 18, 19, 20);
		id = c.getLong(0);
		uniqueId = getLong(c, 1);
		hubId = getLong(c, 2);
		name = c.getString(4);
		nameEn = c.getString(5);
		nameDe = c.getString(6);
		nameFr = c.getString(7);
		nameEs = c.getString(8);
		nameIt = c.getString(9);
		lat = c.getDouble(10);
		lng = c.getDouble(11);
		locationDescription = c.getString(12);
		locationDescriptionGlobal = c.getString(13);
		offlineCategoryId = c.getInt(14);
		onlineCategoryIds = c.getString(15);
		messageId = getLong(c, 16);
		// Only 1 counts as saved.
		saved = c.getInt(COLUMN_SAVED) == 1;
		// The attribute columns start right after ProjectionWithUserPlaces' last column. They
		// exist only in the longer projection; without them, the current attributes are kept.
		int attributesColumn = HubContract.Places.ProjectionWithUserPlaces.projection.length;
		if (c.getColumnCount() > attributesColumn) {
			attributes = c.isNull(attributesColumn) ? null : new UserPlaceAttributes(c, id);
		}
	}

	static Long getLong(Cursor c, int column) {
		return c.isNull(column) ? null : c.getLong(column);
	}

	/**
	 * This place's row (columns of ProjectionWithUserPlaces), found by its local id, else its
	 * unique id, else its hub id; null when the store does not have it.
	 */
	Cursor queryLocalDb(ContentResolver cr) {
		String selection;
		Long value;
		// Looks up by local id first, then unique id, then hub id.
		if (id != null) {
			selection = "places._id=?";
			value = id;
		} else if (uniqueId != null) {
			selection = "places.uniqueId=?";
			value = uniqueId;
		} else if (hubId != null) {
			selection = "places.hubId=?";
			value = hubId;
		} else {
			return null;
		}
		Cursor c = cr.query(HubContract.Places.buildUserPlacesUri(), HubContract.Places.ProjectionWithUserPlaces.projection,
				selection + " AND places.deleted=0", new String[] { String.valueOf(value) }, null);
		// The cursor comes back on its first row, and the caller must close it. An empty result is
		// closed here and returned as null.
		if (c != null && !c.moveToFirst()) {
			c.close();
			c = null;
		}
		return c;
	}

	/** Takes what the store holds of this place, its saved state and note included, if it has it. */
	public void loadFromLocalDb(ContentResolver cr) {
		Long localId = null;
		Cursor c = queryLocalDb(cr);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					localId = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		if (localId != null) {
			// Queried again by local id. read() takes the note only if this cursor carries the
			// attribute columns.
			c = PlaceFactory.queryById(cr, localId);
			try {
				if (c.moveToFirst()) {
					read(c);
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Stores the place, then its saved state and its note; a place that was never saved gets no
	 * userplaces row.
	 */
	@Override
	public void persist(ContentResolver cr, Date now, boolean synced) {
		// The userplaces row and the note share the place's local id, so id must be set once this
		// returns.
		super.persist(cr, now, synced);
		ContentValues cv = new ContentValues();
		cv.put("modifyDate", now.getTime());
		// Unsaving flags the userplaces row deleted instead of removing it.
		cv.put("deleted", saved ? 0 : 1);
		if (synced) {
			cv.put("syncDate", now.getTime());
		}
		// Updates first. A row is inserted only when none exists and the place is saved, so a
		// never-saved place gets no userplaces row.
		if (cr.update(ContentUris.withAppendedId(HubContract.UserPlaces.getContentUri(), id), cv, null, null) == 0 && saved) {
			cv.put("_id", id);
			cv.put("createDate", now.getTime());
			// On insert, 0 marks the row as not synced. On update, syncDate is left alone unless
			// synced.
			cv.put("syncDate", synced ? now.getTime() : 0);
			cr.insert(HubContract.UserPlaces.getContentUri(), cv);
		}
		if (attributes != null) {
			// Set here because setUserNote may have built the attributes before the place had an
			// id.
			attributes.setId(id);
			attributes.persist(cr, now, synced);
		}
	}

	@Override
	protected void setItemContentUri(Uri uri) {
		// The local id is the last segment of the inserted row's uri.
		id = ContentUris.parseId(uri);
	}

	@Override
	protected Uri getItemContentUri() {
		return id != null ? ContentUris.withAppendedId(HubContract.Places.getContentUri(), id) : null;
	}

	@NonNull
	@Override
	protected Uri getContentUri() {
		return HubContract.Places.getContentUri();
	}

	@Override
	protected ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("uniqueId", uniqueId);
		cv.put("hubId", hubId);
		cv.put("type", type.name());
		cv.put("name", name);
		cv.put("name_en", nameEn);
		cv.put("name_de", nameDe);
		cv.put("name_fr", nameFr);
		cv.put("name_es", nameEs);
		cv.put("name_it", nameIt);
		cv.put("latitude", lat);
		cv.put("longitude", lng);
		cv.put("locationDescription", locationDescription);
		cv.put("locationDescriptionGlobal", locationDescriptionGlobal);
		cv.put("offlineCategoryId", offlineCategoryId);
		cv.put("onlineCategoryIds", onlineCategoryIds);
		cv.put("messageId", messageId);
		return cv;
	}

	@NonNull
	@Override
	protected DeletionMode getDeletionMode() {
		// Deletion only sets the deleted flag, which queryLocalDb filters on.
		return DeletionMode.FLAG;
	}

	/** A place without a unique id can only be stored as a private place. */
	public boolean isPersistable() {
		return uniqueId != null;
	}

	/** The lists (not deleted) that hold this place. */
	public Collection<HubList> getLists(ContentResolver cr) {
		// Without a local id the place was never stored, so it is in no list.
		return id != null ? HubList.queryContaining(cr, id) : Collections.<HubList>emptyList();
	}

	/** Whether the store has this place saved. */
	public boolean isSaved(ContentResolver cr) {
		Cursor c = queryLocalDb(cr);
		// Replaces the cached flag with the store's; a place the store lacks counts as not saved.
		saved = false;
		if (c != null) {
			try {
				saved = c.moveToFirst() && c.getInt(COLUMN_SAVED) == 1;
			} finally {
				c.close();
			}
		}
		return saved;
	}

	public boolean isSaved() {
		return saved;
	}

	/** Written on the next persist. */
	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public Long getId() {
		return id;
	}

	public Long getUniqueId() {
		return uniqueId;
	}

	public Type getType() {
		return type;
	}

	public GeoPoint getLocation() {
		return new GeoPoint(lat, lng);
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameEn() {
		return nameEn;
	}

	public String getNameDe() {
		return nameDe;
	}

	public String getNameFr() {
		return nameFr;
	}

	public String getNameEs() {
		return nameEs;
	}

	public String getNameIt() {
		return nameIt;
	}

	/** The name in the user's language where the place has one, else its name. */
	public String getLocalizedName() {
		Language language = DeviceHelper.getCurrentLanguage();
		String localized = language == Language.EN ? nameEn : language == Language.DE ? nameDe
				: language == Language.FR ? nameFr : language == Language.ES ? nameEs : nameIt;
		return localized != null ? localized : name;
	}

	/** Where the place is (e.g. its district and city), in the user's language; may be null. */
	public String getLocationDescription() {
		return locationDescription;
	}

	public String getLocalizedLocationDescription() {
		return locationDescription;
	}

	/** Where the place is, in English. */
	public String getLocationDescriptionGlobal() {
		return locationDescriptionGlobal;
	}

	void internalSetLocationDescription(String locationDescription) {
		this.locationDescription = locationDescription;
	}

	void internalSetOfflineCategoryId(int offlineCategoryId) {
		this.offlineCategoryId = offlineCategoryId;
	}

	/** Comma-separated ids of the online categories. */
	void internalSetOnlineCategoryIds(String onlineCategoryIds) {
		this.onlineCategoryIds = onlineCategoryIds;
	}

	public Category getPrimaryCategory() {
		return new Category(offlineCategoryId);
	}

	public String getDisplayCategoryName() {
		return getPrimaryCategory().getLocalizedName();
	}

	public String getUserNote() {
		return attributes != null ? attributes.getNote() : null;
	}

	/** Written on the next persist. */
	public void setUserNote(String note) {
		if (attributes == null) {
			// id may still be null here; persist fills it in before the note is written.
			attributes = new UserPlaceAttributes(id);
		}
		attributes.setNote(note);
	}

	/** The Discover message the place was saved from. */
	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id=" + id + ", uniqueId=" + uniqueId + ", name='" + name + "', saved=" + saved + '}';
	}
}
