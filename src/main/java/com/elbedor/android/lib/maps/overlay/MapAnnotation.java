/*
 * Carries one map pin's id, coordinates, item count and label, and can pass between Android
 * components as a Parcelable. toOverlay turns it into a renderer POI pin for a given map, drawing
 * a fresh label from PinsLayer's shared counter on each call. The parcel constructor must read the
 * fields in the same order that writeToParcel writes them.
 */
package com.elbedor.android.lib.maps.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.elbedor.android.maprenderergl.entities.Overlay;

public class MapAnnotation implements Parcelable {
	private long uniqueId;
	private double lng;
	private double lat;
	private int count;
	private String label;
	
	
	public static final Parcelable.Creator<MapAnnotation> CREATOR = new Parcelable.Creator<MapAnnotation>() {
		public MapAnnotation createFromParcel(Parcel in) {
			return new MapAnnotation(in);
		}

		public MapAnnotation[] newArray(int size) {
			return new MapAnnotation[size];
		}
	};

	/**
	 * The arguments come in lat, lng order even though the fields are declared lng first, so
	 * callers must follow this parameter order.
	 */
	public MapAnnotation(long uniqueId, double lat, double lng, int count, String label) {
		this.uniqueId = uniqueId;
		this.lat = lat;
		this.lng = lng;
		this.count = count;
		this.label = label;
	}

	/**
	 * The reads mirror writeToParcel exactly: uniqueId, lat, lng, count, label. Because lat and
	 * lng are both doubles, swapping them would go undetected and only the coordinates would swap.
	 */
	private MapAnnotation(Parcel in) {
		this.uniqueId = in.readLong();
		this.lat = in.readDouble();
		this.lng = in.readDouble();
		this.count = in.readInt();
		this.label = in.readString();
	}
	
	/**
	 * The overlay id comes from uniqueId and the address id is fixed at 0. Each call takes a new
	 * label from PinsLayer.getNewLabel, so two calls on the same annotation give distinct labels.
	 * The pin is grouped when count is above 1: a count of 3 gives grouped, while 1 or 0 does not.
	 */
	public Overlay toOverlay(int mapID) {
		Overlay result = new Overlay();
		result.setType(Overlay.Type.POIPIN);
		result.setId(uniqueId);
		result.setMapID(mapID);
		result.setAddressID(0L);
		result.setLabel(PinsLayer.getNewLabel());
		result.setLat(lat);
		result.setLng(lng);
		result.setCaption(label);
		result.setGrouped(count > 1);

		return result;
	}
	
	/**
	 * The label is left out of the printed string.
	 */
	@Override
	public String toString() {
		return "MapAnnotation [uniqueId=" + uniqueId + ", lng=" + lng + ", lat=" + lat
		        + ", count=" + count + "]";
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(long uniqueId) {
		this.uniqueId = uniqueId;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getLabel() {
		return label;
	}

	@Override
    public int describeContents() {
	    // Returns 0 because the parcel holds no file descriptors that need special flags.
	    return 0;
    }

	@Override
    public void writeToParcel(Parcel out, int flags) {
		out.writeLong(uniqueId);
		out.writeDouble(lat);
		out.writeDouble(lng);
		out.writeInt(count);
		out.writeString(label);
    }

}
