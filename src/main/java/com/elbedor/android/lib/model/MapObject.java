/*
 * Represents a place on the map and its saved row in the hub database: a name, a coordinate,
 * optional links by id to a POI, a Wikipedia entry and an address, plus a saved flag. It is built
 * from explicit values, from live POI/address/wiki objects, from a database cursor or from a
 * Parcel, and written back as ContentValues, as a Parcel or as a map Overlay. Linked objects are
 * loaded lazily through the map and POI providers on first use and cached in fields, and each
 * lookup first resolves which downloaded map covers the coordinate. When an address is linked, its
 * label and coordinate replace the stored name and position. A Wikipedia title fills in the name
 * only when it is still null.
 */
package com.elbedor.android.lib.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.exceptions.ElbedorException;
import com.elbedor.android.lib.common.helpers.LegacyHelper;
import com.elbedor.android.lib.db.HubDescriptor;
import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.maps.DownloadedMap;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.maps.PinsLayer;
import com.elbedor.android.lib.maps.Poi;
import com.elbedor.android.lib.maps.PoiProvider;
import com.elbedor.android.lib.maps.WikipediaEntry;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MapObject implements  Parcelable, Comparable {
	
	/**
	 * Database row id; 0 means not persisted yet, and getContentUri then returns null.
	 */
	private long id;
	private long hubId;

	private String name;
	private double latitude;
	private double longitude;
	
	/**
	 * Link ids are only followed by the lazy getters when greater than 0; 0 means no link.
	 */
	private long poiId;
	private long wikiId;
	private long addressId;
	
	private boolean saved;
	
	/**
	 * Cached result of getBestMatchingMapId; 0 or less means not resolved yet, so it is worked out
	 * again on the next call.
	 */
	private int dlMapId;
	/**
	 * Ids of downloaded maps that cover the coordinate; null or empty makes getMapIds ask the map
	 * provider again.
	 */
	private ArrayList<Integer> dlMapIds;
	/**
	 * Lazily loaded objects for the ids above, none of which are written to a Parcel or to
	 * ContentValues.
	 */
	private DownloadedMap dlMapObj;
	private Poi poiObj;
	private WikipediaEntry wikiObj;
	private AddressLocation addressObj;
	/**
	 * Map the caller is showing; preferred by getBestMatchingMapId when it also covers this
	 * coordinate.
	 */
	private int currentMapId;

    /**
     * Creates a bare pin with no links; the id stays 0 until setId is called after an insert.
     */
    public MapObject(int mapId, String name, double latitude, double longitude, boolean save) {
        this.currentMapId = mapId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.saved = save;
    }
    
	public MapObject(int mapId, String name, double latitude, double longitude, boolean save, long poiId) {
		this(mapId, name, latitude, longitude, save);
		this.poiId = poiId;
	}
	
	/**
	 * poi must not be null because its name and coordinate are read directly. A non-null address
	 * overrides the name and coordinate from poi, and wiki supplies the name only if that left it
	 * null.
	 */
	public MapObject(int mapId, Poi poi, AddressLocation address, WikipediaEntry wiki, boolean save) {
		this.currentMapId = mapId;
		this.name = poi.getIName();
		this.latitude = poi.getLatitude();
		this.longitude = poi.getLongitude();
		this.saved = save;
		
		this.poiId = poi.getId();
		this.poiObj = poi;
		
		if (address != null) {
			this.addressId = address.getRowId();
			this.addressObj = address;
			
			this.name = address.getLabel();
			this.latitude = address.getLatitude();
			this.longitude = address.getLongitude();
		}
		
		if (wiki != null) {
			this.wikiId = wiki.getId();
			this.wikiObj = wiki;
			
			if (name == null)
				this.name = wiki.getIName(true);
		}
	}
	
	/**
	 * Coordinates are read before getAddressLocation runs, because resolving the map id inside it
	 * looks up downloaded maps at this latitude and longitude.
	 */
	public MapObject(Cursor cur, int mapId) {
		this.currentMapId = mapId;
		
		this.id = cur.getLong(cur.getColumnIndex("_id"));
		this.hubId = cur.getLong(cur.getColumnIndex("hubId"));
		setName(cur.getString(cur.getColumnIndex("name")));
		setLatitude(cur.getDouble(cur.getColumnIndex("latitude")));
		setLongitude(cur.getDouble(cur.getColumnIndex("longitude")));
		this.poiId = cur.getLong(cur.getColumnIndex("poiId"));
		this.wikiId = cur.getLong(cur.getColumnIndex("wikiId"));
		this.addressId = cur.getLong(cur.getColumnIndex("addressId"));
		
		// The column stores the flag as an integer, and only 1 counts as saved.
		setSaved(cur.getInt(cur.getColumnIndex("saved")) == 1);
		
		//use address if available
		getAddressLocation();
		if (this.addressObj != null) {
			this.name = addressObj.getLabel();
			this.latitude = addressObj.getLatitude();
			this.longitude = addressObj.getLongitude();
		}
		
		// getWikipediaEntryUri also loads wikiObj, so wikiObj is non-null whenever this branch is
		// entered.
		if (getWikipediaEntryUri() != null) {
			if (this.name == null) {
				this.name = wikiObj.getIName(true);
			}
		}
	}
	
	/**
	 * Builds the row for insert or update. With forUpdate only modifyDate and the deleted flag are
	 * added, so the creation and sync dates already in the row are left alone. An insert sets both
	 * dates to now, marks the row not deleted and sets syncDate to 0.
	 */
	public ContentValues getContentValues(boolean forUpdate, boolean markDeleted) {
		ContentValues cv = new ContentValues();
		
		cv.put("hubId", hubId);
		cv.put("name", name);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("poiId", poiId);
		cv.put("wikiId", wikiId);
		cv.put("addressId", addressId);
		cv.put("saved", (saved ? 1 : 0));
		
		if (forUpdate) {
			cv.put("modifyDate", Calendar.getInstance().getTimeInMillis());
			cv.put("deleted", (markDeleted ? 1 : 0));
		}
		else {
			cv.put("createDate", Calendar.getInstance().getTimeInMillis());
			cv.put("modifyDate", Calendar.getInstance().getTimeInMillis());
			cv.put("deleted", 0);
			cv.put("syncDate", 0);
		}
		
		return cv;
	}
	
	/**
	 * Chooses the pin type in three cases: no loadable POI gives USERPIN, a POI with a type uses
	 * that type's overlay type, and a POI without a type gives POIPIN. Calling getPoi here can
	 * trigger a provider lookup.
	 */
	public Overlay toOverlay() {
		Overlay overlay = new Overlay();
		
		if (getPoi() == null) {
			overlay.setType(Overlay.Type.USERPIN);
		}
		else if (getPoi() != null && getPoi().getType() != null) {
			overlay.setType(getPoi().getType().getOverlayType());
		}
		else {
			overlay.setType(Overlay.Type.POIPIN);
		}
		
		overlay.setId(getId());
		overlay.setMapID(getBestMatchingMapId());
		overlay.setLabel(PinsLayer.getNewLabel());
		overlay.setName(name);
		overlay.setLat(latitude);
		overlay.setLng(longitude);
		
		return overlay;
	}
	
	public GeoPoint getPoint() {
		return new GeoPoint(latitude, longitude);
	}
	
	/**
	 * Returns null for an object that has no row id yet.
	 */
	public Uri getContentUri() {
		return (id > 0 ? HubDescriptor.MapObject.getContentUriForId(id) : null);
	}
	
	/**
	 * Picks the map to use for lookups. For example, with downloaded ids [7, 12] and currentMapId
	 * 12 the result is 12; with currentMapId 3 it is 7. With no covering maps it stays 0, and the
	 * lazy getters then pass 0 on to the providers.
	 */
	public int getBestMatchingMapId() {
		if (dlMapId <= 0) {
			getMapIds();
			if (dlMapIds != null && dlMapIds.size() > 0) {
				if (dlMapIds.contains(currentMapId)) {
					dlMapId = currentMapId;
				}
				else {
					//TODO: decide which one is best
					dlMapId = dlMapIds.get(0);
				}
			}
		}
		
		return dlMapId;
	}
	
	/**
	 * Only a non-empty result is cached, so a spot with no downloaded map is asked about again on
	 * every call.
	 */
	public List<Integer> getMapIds() {
		if (dlMapIds == null || dlMapIds.size() == 0) {
			MapProvider mapProvider = MapProvider.getInstance();
			dlMapIds = mapProvider.getDownloadedMapIdsAt(latitude, longitude);
		}
		
		return dlMapIds;
	}
	
	/**
	 * NotAvailableException is swallowed, leaving dlMapObj null so the next call tries again.
	 */
	public DownloadedMap getMap() {
		int mapId = getBestMatchingMapId();
		
		if (mapId > 0 && dlMapObj == null) {
			try {
				MapProvider mapProvider = MapProvider.getInstance();
				dlMapObj = mapProvider.getDownloadedMap(mapId);
			}
			catch (NotAvailableException e) {
				//map not downloaded
			}
		}
		
		return dlMapObj;
	}
	
	/**
	 * Returns the constructor-supplied POI or loads it by poiId. A failed load returns null and is
	 * retried on later calls.
	 */
	public Poi getPoi() {
		if (poiId > 0 && poiObj == null) {
			try {
				PoiProvider poiProvider = PoiProvider.getInstance();
				poiObj = poiProvider.getPoi(getBestMatchingMapId(), poiId);
			}
			catch (NotAvailableException e) {
				//map not downloaded/installed anymore
			}
		}
		
		return poiObj;
	}
	
	/**
	 * Both provider failures leave wikiObj null, so a missing entry is looked up again on every
	 * call.
	 */
	public WikipediaEntry getWikipediaEntry() {
		if (wikiId > 0 && wikiObj == null) {
			try {
				PoiProvider poiProvider = PoiProvider.getInstance();
				wikiObj = poiProvider.getWikipediaEntry(getBestMatchingMapId(), wikiId, null);
			}
			catch (NotAvailableException e) {
				//map not downloaded/installed anymore
			}
			catch (ElbedorException e) {
				//no wiki entry available
			}
		}
		
		return wikiObj;
	}

	/**
	 * Null unless both a Wikipedia entry and a map id above 0 exist; the map id decides which wiki
	 * language's URI is returned.
	 */
	public String getWikipediaEntryUri() {
		String uri = null;
		if (getWikipediaEntry() != null && getBestMatchingMapId() > 0)
			uri = getWikipediaEntry().getIUri(getBestMatchingMapId());
		
		return uri;
	}
	
	/**
	 * getPoi is resolved first and passed to the provider together with the address id.
	 */
	public AddressLocation getAddressLocation() {
		if (addressId > 0 && addressObj == null) {
			try {
				PoiProvider poiProvider = PoiProvider.getInstance();
				addressObj = poiProvider.getAddress(getBestMatchingMapId(), getPoi(), addressId);
			}
			catch (NotAvailableException e) {
				//map not downloaded/installed anymore
			}
		}
		
		return addressObj;
	}
	
	/**
	 * Returns -1 when loc is null or lies exactly at latitude 0, longitude 0; otherwise the
	 * distance comes from PoiProvider using the stored coordinate, not the address-preferring
	 * getters.
	 */
	public double getDistance(Location loc) {
		GeoPoint locGp;
		if (loc != null) {
			locGp = new GeoPoint(loc);
		} else {
			locGp = new GeoPoint(0.0, 0.0);
		}
		if (locGp.getLatitude() == 0 && locGp.getLongitude() == 0) {
			return -1;
		}
		
		return PoiProvider.getDistance(getPoint(), locGp);
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public long getHubId() {
		return hubId;
	}
	public void setHubId(long hubId) {
		this.hubId = hubId;
	}
	
	/**
	 * A null name is filled from the POI only when LegacyHelper says so, and the value is then
	 * kept in the field.
	 */
	public String getName() {
        if (this.name == null && LegacyHelper.checkIfNameNeedsUpdateInHubDB(this))
            this.name = (this.getPoi() != null ? this.getPoi().getIName() : this.name);

		return this.name;
	}
    public void setName(String name) {
        this.name = name;
    }
    /**
     * Raw stored name with none of the fallbacks in getName.
     */
    public String getDatabaseName() {
        return this.name;
    }

    /**
     * Raw stored coordinates, unlike getLatitude/getLongitude, which prefer a linked address.
     */
    public double getMapObjectLatitude() {
        return this.latitude;
    }
    public double getMapObjectLongitude() {
        return this.longitude;
    }

	/**
	 * Calling this can load the address from the provider.
	 */
	public double getLatitude() {
		//  prefer the latitude of the address if there is one
		AddressLocation addressLocation = getAddressLocation();
		if (addressLocation != null) {
			return addressLocation.getLatitude();
		}
		return latitude;
	}
	public double getLongitude() {
		//  prefer the longitude of the address if there is one
		AddressLocation addressLocation = getAddressLocation();
		if (addressLocation != null) {
			return addressLocation.getLongitude();
		}

		return longitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public boolean isSaved() {
		return saved;
	}
	
	public long getPoiId() {
		return poiId;
	}
	public long getAddressId() {
		return addressId;
	}
	
	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	/**
	 * Sets the id and the cached entry together, so getWikipediaEntry returns wikiEntry without a
	 * provider lookup.
	 */
	public void setWiki(long wikiId, WikipediaEntry wikiEntry) {
		this.wikiId = wikiId;
		this.wikiObj = wikiEntry;
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
 
    /**
     * Field order here must match the Parcel constructor exactly; currentMapId and the cached
     * objects are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeLong(id);
    	out.writeLong(hubId);
    	out.writeString(name);
    	out.writeDouble(latitude);
    	out.writeDouble(longitude);
    	out.writeLong(poiId);
    	out.writeLong(wikiId);
    	out.writeLong(addressId);
    	out.writeByte((byte) (saved ? 1 : 0));
    }
     
    public static final Parcelable.Creator<MapObject> CREATOR = new Parcelable.Creator<MapObject>() {
        public MapObject createFromParcel(Parcel in) {
            return new MapObject(in);
        }
 
        public MapObject[] newArray(int size) {
            return new MapObject[size];
        }
    };
    /**
     * currentMapId is not in the Parcel and stays 0, so map resolution here falls back to the
     * first downloaded map covering the coordinate.
     */
    protected MapObject(Parcel in) {
    	id = in.readLong();
    	hubId = in.readLong();
    	name = in.readString();
    	latitude = in.readDouble();
    	longitude = in.readDouble();
    	poiId = in.readLong();
    	wikiId = in.readLong();
    	addressId = in.readLong();
    	saved = in.readByte() != 0;	
    	
    	//use address if available
   		getAddressLocation();
   		if (this.addressObj != null) {
   			this.name = addressObj.getLabel();
   			this.latitude = addressObj.getLatitude();
   			this.longitude = addressObj.getLongitude();
   		}
   		
   		// As in the cursor constructor, the wiki name only fills a name still null after the
   		// address step.
   		if (getWikipediaEntryUri() != null) {
   			if (this.name == null) {
   				this.name = wikiObj.getIName(true);
   			}
   		}
    }

	public String toString() {
		return "MapObject{" +
				"id=" + id +
				", hubId=" + hubId +
				", name='" + name + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", poiId=" + poiId +
				", wikiId=" + wikiId +
				", addressId=" + addressId +
				", saved=" + saved +
				", dlMapId=" + dlMapId +
				'}';
	}

	/**
	 * Orders by name first (null before non-null), then id, hubId, poiId, wikiId, addressId, saved
	 * (false first), latitude and longitude; returns 0 only when all of these match. For example,
	 * names "A" and "B" give a negative result whatever the ids.
	 */
	@Override
	public int compareTo(Object that) {
        int ret = -1;
		
		if (this == that) {
			ret = 0;
		}
		else if (!(that instanceof MapObject)) {
			// A non-MapObject argument is ordered by comparing hash codes.
			ret = ((Integer)(this.hashCode())).compareTo(that.hashCode());
		}
		else {
			MapObject otherMO = (MapObject)that;

            // Reference equality also covers two null names, which then fall through to the id
            // comparison.
            if ((this.name != otherMO.name) && (this.name == null || !this.name.equals(otherMO.name))) {
                ret = (this.name != null ? (otherMO.name != null ? this.name.compareTo(otherMO.name) : 1) : -1);
            }
            else if (this.id != otherMO.id) {
                ret = (this.id < otherMO.id ? -1 : 1);
            }
            else if (this.hubId != otherMO.hubId) {
                ret = (this.hubId < otherMO.hubId ? -1 : 1);
            }
            else if (this.poiId != otherMO.poiId) {
                ret = (this.poiId < otherMO.poiId ? -1 : 1);
            }
            else if (this.wikiId != otherMO.wikiId) {
                ret = (this.wikiId < otherMO.wikiId ? -1 : 1);
            }
            else if (this.addressId != otherMO.addressId) {
                ret = (this.addressId < otherMO.addressId ? -1 : 1);
            }
            else if (this.saved != otherMO.saved) {
                ret = (this.saved ? 1 : -1);
            }
            else if (this.latitude != otherMO.latitude) {
                ret = (this.latitude < otherMO.latitude ? -1 : 1);
            }
            else if (this.longitude != otherMO.longitude) {
                ret = (this.longitude < otherMO.longitude ? -1 : 1);
            }
            else {
                ret = 0;
            }
		}
		
		return ret;
	}
}
