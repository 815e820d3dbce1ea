package com.elbedor.android.lib.maps;

import org.mapsforge.android.maps.GeoPoint;

/**
 * A house number of a street of a map (a row of its ULM_ADDRESSES table), with the label that
 * names it, e.g. "Kärntner Straße 12".
 */
public class AddressLocation {

	private final long rowId;
	private final String addressNo;
	private final double latitude;
	private final double longitude;
	/**
	 * Not final: it stays null until setLabel is called after construction.
	 */
	private String label;

	public AddressLocation(long rowId, String addressNo, double latitude, double longitude) {
		this.rowId = rowId;
		this.addressNo = addressNo;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public long getRowId() {
		return rowId;
	}

	public String getAddressNo() {
		return addressNo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * A new GeoPoint is built on each call from the stored coordinates.
	 */
	public GeoPoint getPoint() {
		return new GeoPoint(latitude, longitude);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		// Only rowId and label are printed.
		return "AddressLocation [rowId=" + rowId + ", label=" + label + "]";
	}
}
