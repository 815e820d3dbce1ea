package com.elbedor.android.lib.maps;

import com.elbedor.android.maprenderergl.entities.Overlay;

/**
 * Where POIs of a category or a search lie on the map: one POI, or a group of count POIs that lie
 * too close together to be told apart at the current zoom.
 */
public class PoiLocation {

	private final long ulmonid;
	private final double latitude;
	private final double longitude;
	private final int count;
	private final String label;
	private final AddressLocation address;

	/**
	 * A count of 1 is a single POI; more than 1 is a group.
	 */
	public PoiLocation(long ulmonid, double latitude, double longitude, int count, String label, AddressLocation address) {
		this.ulmonid = ulmonid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.count = count;
		this.label = label;
		this.address = address;
	}

	/** The POI's id; for a group, the id of one of its POIs. */
	public long getUlmonid() {
		return ulmonid;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getCount() {
		return count;
	}

	public String getLabel() {
		return label;
	}

	/** The row id of the POI's address, 0 without one. */
	public long getAddressId() {
		// 0 stands for no address.
		return address == null ? 0 : address.getRowId();
	}

	/** The pin of the GL map (PinsLayer), with a fresh label; a group's pin is marked grouped. */
	public Overlay toOverlay(int mapId) {
		Overlay overlay = new Overlay();
		overlay.setType(Overlay.Type.POIPIN);
		overlay.setId(ulmonid);
		overlay.setMapID(mapId);
		overlay.setAddressID(getAddressId());
		// Each call takes a new label from PinsLayer, so two overlays built from one location get
		// different labels.
		overlay.setLabel(PinsLayer.getNewLabel());
		overlay.setLat(latitude);
		overlay.setLng(longitude);
		overlay.setCaption(label);
		// A group's pin is marked grouped when count is above 1.
		overlay.setGrouped(count > 1);
		return overlay;
	}
}
