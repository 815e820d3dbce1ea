package com.mapbox.mapboxsdk.location;

/**
 * Stand-in for the Mapbox Maps SDK's listener to a location that is no longer fresh.
 */
public interface OnLocationStaleListener {

    void onStaleStateChange(boolean isStale);
}
