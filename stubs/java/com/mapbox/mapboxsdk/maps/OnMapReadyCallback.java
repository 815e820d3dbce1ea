package com.mapbox.mapboxsdk.maps;

/**
 * Stand-in for the Mapbox Maps SDK's OnMapReadyCallback.
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
