/*
 * Marks one tapped POI at the address point when an address is given and at the POI point
 * otherwise; getAddressId returns 0 when there is no address.
 */
package com.elbedor.android.lib.views;

import com.elbedor.android.lib.maps.AddressLocation;
import com.elbedor.android.lib.maps.Poi;

import org.mapsforge.android.maps.overlay.OverlayItem;

public class PoiOverlayItem extends OverlayItem {

    private Poi poi;
    private AddressLocation address;

    public PoiOverlayItem(Poi poi, AddressLocation address){
        super(address == null ? poi.getPoint() : address.getPoint(), "", "");
        this.poi = poi;
        this.address = address;
    }

    public Poi getPoi() {
        return poi;
    }

    public long getAddressId() {
        return (address == null) ? 0L : address.getRowId();
    }
}
