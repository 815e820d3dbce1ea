/*
 * Holds one place as the hub's JSON describes it: ids, type, a name per language, position,
 * location texts and category ids. Getters only read the fields; none of them sets a value.
 */
package com.elbedor.android.lib.hub.entities;

import com.elbedor.android.lib.poi.entities.Place;
import com.google.gson.annotations.Expose;

/** A place as the hub sends it; PlaceFactory.createFromHubPlace makes the app's Place of it. */
public class HubPlace {

	/**
	 * Boxed, so an id the hub leaves out stays null instead of reading as 0.
	 */
	@Expose
	Long uniqueId;
	@Expose
	Long hubId;
	@Expose
	Place.Type type;
	@Expose
	String name;
	@Expose
	String name_en;
	@Expose
	String name_de;
	@Expose
	String name_fr;
	@Expose
	String name_es;
	@Expose
	String name_it;
	/**
	 * Primitive coordinates: a missing lat or lng reads as 0.0, which cannot be told apart from a
	 * real zero.
	 */
	@Expose
	double lat;
	@Expose
	double lng;
	@Expose
	String locationDescription;
	@Expose
	String locationDescriptionGlobal;
	/**
	 * Primitive as well, so a missing offline category id reads as 0.
	 */
	@Expose
	int offlineCategoryId;
	@Expose
	String onlineCategoryIds;

	public Long getUniqueId() {
		return uniqueId;
	}

	public Long getHubId() {
		return hubId;
	}

	/** POI when the hub names none. */
	public Place.Type getType() {
		return type != null ? type : Place.Type.POI;
	}

	public String getName() {
		return name;
	}

	public String getNameEn() {
		return name_en;
	}

	public String getNameDe() {
		return name_de;
	}

	public String getNameFr() {
		return name_fr;
	}

	public String getNameEs() {
		return name_es;
	}

	public String getNameIt() {
		return name_it;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getLocationDescription() {
		return locationDescription;
	}

	public String getLocationDescriptionGlobal() {
		return locationDescriptionGlobal;
	}

	public int getOfflineCategoryId() {
		return offlineCategoryId;
	}

	public String getOnlineCategoryIds() {
		return onlineCategoryIds;
	}
}
