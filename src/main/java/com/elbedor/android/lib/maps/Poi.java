/*
 * Holds one POI's fixed data, built either from a map database row or from a search index entry.
 * The name shown to the user is chosen by the device language in getIName, and the trimmed and
 * street labels build on it. Type and boundary are fetched through the PoiProvider and MapProvider
 * singletons on every call, so those must be set up first. The Wikipedia article is fetched at
 * most once and then kept on the object.
 */
package com.elbedor.android.lib.maps;

import com.elbedor.algolia.model.MapObjectIndexable;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.model.Boundary;
import com.elbedor.android.util.renderer.DeviceHelper;

import org.mapsforge.android.maps.GeoPoint;

/**
 * A point of interest of a downloaded map (a row of its mm_object table): its names, type, place
 * and contact data. Its Wikipedia article, type and boundary are looked up when asked for.
 */
public class Poi {

	/**
	 * Default cut for getINameTrimmed: names over 25 characters become 24 characters plus an
	 * ellipsis.
	 */
	private static final int CONF_LENGTH_TRIMMED_NAME = 25;

	private final int mapId;
	private final long id;
	private final int objType;
	private final String name;
	private final String name_en;
	private final String name_de;
	private final String name_fr;
	private final String name_es;
	private final String name_it;
	private final double latitude;
	private final double longitude;
	private final int boundaryId;
	private final String addrstreet;
	private final String addrhouseno;
	private final String opening_hours;
	private final String website;
	private final String phone;
	private final AddonEntry addonEntry;

	/**
	 * Stays null both before the lookup and when the POI has no article; wikipediaEntryLoaded
	 * tells the two apart.
	 */
	private WikipediaEntry wikipediaEntry;
	private boolean wikipediaEntryLoaded = false;

	public Poi(int mapId, long id, int objType, String name, String name_en, String name_de, String name_fr, String name_es,
			String name_it, double latitude, double longitude, int boundaryId, String addrstreet, String addrhouseno,
			String opening_hours, String website, String phone, AddonEntry addonEntry) {
		this.mapId = mapId;
		this.id = id;
		this.objType = objType;
		this.name = name;
		this.name_en = name_en;
		this.name_de = name_de;
		this.name_fr = name_fr;
		this.name_es = name_es;
		this.name_it = name_it;
		this.latitude = latitude;
		this.longitude = longitude;
		this.boundaryId = boundaryId;
		this.addrstreet = addrstreet;
		this.addrhouseno = addrhouseno;
		this.opening_hours = opening_hours;
		this.website = website;
		this.phone = phone;
		this.addonEntry = addonEntry;
	}

	/** A POI of a search index entry, with the article that entry holds (null for none). */
	public Poi(int mapId, MapObjectIndexable mo, WikipediaEntry wikipediaEntry) {
		// An AddonEntry is built only when the index entry has a booking URL; otherwise the POI
		// has no addon data.
		this(mapId, mo.mapobjectID, mo.objTypeID, mo.name, mo.nameEN, mo.nameDE, mo.nameFR, mo.nameES, mo.nameIT, mo.latitude,
				mo.longitude, mo.boundaryID, mo.street, mo.housenumber, mo.openingHours, mo.website, mo.phone,
				mo.bookingURL != null ? new AddonEntry(mo) : null);
		// The index entry already says which article goes with the POI, so marking it loaded skips
		// the database lookup, and a null article then means none.
		this.wikipediaEntry = wikipediaEntry;
		this.wikipediaEntryLoaded = true;
	}

	public int getMapId() {
		return mapId;
	}

	public long getId() {
		return id;
	}

	public long getMm_object_id() {
		return id;
	}

	public int getObj_type() {
		return objType;
	}

	public String getName() {
		return name;
	}

	/** The name in the user's language, else the name the place has on site. */
	public String getIName() {
		String iname;
		switch (DeviceHelper.getCurrentLanguage()) {
		case DE:
			iname = name_de;
			break;
		case FR:
			iname = name_fr;
			break;
		case ES:
			iname = name_es;
			break;
		case IT:
			iname = name_it;
			break;
		default:
			iname = name_en;
		}
		// A null or empty localized name falls back to the on-site name, e.g. a German user with
		// an empty name_de sees name.
		return StringHelper.isEmpty(iname) ? name : iname;
	}

	public String getINameTrimmed() {
		return getINameTrimmed(CONF_LENGTH_TRIMMED_NAME);
	}

	/** The name, cut to at most length characters with an ellipsis. */
	public String getINameTrimmed(int length) {
		String iname = getIName();
		if (iname != null && iname.length() > length) {
			// Example: length 25 and a 30-character name give its first 24 characters plus the
			// ellipsis, 25 in all; Math.max keeps the end index from going negative when length is
			// 0.
			iname = iname.substring(0, Math.max(0, length - 1)) + "\u2026";
		}
		return iname;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public GeoPoint getPoint() {
		return new GeoPoint(latitude, longitude);
	}

	public Boundary getBoundary() throws NotAvailableException {
		return MapProvider.getInstance().getBoundaryOfMap(mapId, boundaryId);
	}

	public boolean hasType() {
		return getType() != null;
	}

	public PoiType getType() {
		// Asked of PoiProvider on every call, which throws a RuntimeException if it was never
		// initialized; the result is null for a type the category names lack.
		return PoiProvider.getInstance().getPoiType(objType);
	}

	public AddonEntry getAddonEntry() {
		return addonEntry;
	}

	public boolean hasAddonEntry() {
		return addonEntry != null;
	}

	public String getAddrstreet() {
		return addrstreet;
	}

	/** Street and house number, in the order of the map's country. */
	public String getStreetLabel() {
		if (StringHelper.isEmpty(addrhouseno)) {
			return addrstreet;
		}
		MapProvider.AddressFormat format = MapProvider.getInstance().getAddressFormatForMapId(mapId);
		// With addressPosition 2 the street comes first ("Wollzeile 5"); any other value puts the
		// number first ("5 Wollzeile").
		return format.addressPosition == 2 ? addrstreet + " " + addrhouseno : addrhouseno + " " + addrstreet;
	}

	public String getOpening_hours() {
		return opening_hours;
	}

	public String getWebsite() {
		return website;
	}

	public String getPhone() {
		return phone;
	}

	public WikipediaEntry getWikipediaEntry() {
		if (!wikipediaEntryLoaded) {
			// The flag is set before the query, so a lookup that fails is not repeated and the
			// entry stays null.
			wikipediaEntryLoaded = true;
			try {
				// A null database makes PoiProvider open the map's POI database and close it again
				// afterwards.
				wikipediaEntry = PoiProvider.getInstance().getWikipediaEntry(mapId, id, null);
			} catch (NotAvailableException e) {
				Logger.d("Poi.getWikipediaEntry", "no article for poi:" + id);
			}
		}
		return wikipediaEntry;
	}

	public boolean hasWikipediaEntry() {
		return getWikipediaEntry() != null;
	}

	public boolean hasWikiBody() {
		// The second getWikipediaEntry call only returns the cached entry and runs no new query.
		return hasWikipediaEntry() && getWikipediaEntry().hasBody();
	}

	@Override
	public String toString() {
		return "Poi [mapId=" + mapId + ", id=" + id + ", name=" + name + "]";
	}
}
