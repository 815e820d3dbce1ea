package com.mapbox.mapboxsdk.location.engine;

/**
 * Stand-in for the location engine's request of the Mapbox Maps SDK: how often to ask for fixes.
 */
public final class LocationEngineRequest {

    private final long interval;

    public LocationEngineRequest(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }
}
