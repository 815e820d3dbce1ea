package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Stand-in for the Mapbox annotation plugin's Symbol: an icon on the map, made by a
 * {@link SymbolManager}.
 */
public class Symbol {

    final long id;
    final String iconAnchor;
    final float symbolSortKey;
    private LatLng latLng;
    private String iconImage;

    Symbol(long id, SymbolOptions options) {
        this.id = id;
        iconAnchor = options.iconAnchor;
        symbolSortKey = options.symbolSortKey;
        latLng = options.latLng;
        iconImage = options.iconImage;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * Shown at the next redraw; the plugin shows it only after SymbolManager.update.
     */
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }
}
