package com.mapbox.mapboxsdk.location.engine;

import android.location.Location;

/**
 * Stand-in for the location engine's result of the Mapbox Maps SDK: one location fix.
 */
public final class LocationEngineResult {

    private final Location location;

    LocationEngineResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
