package com.mapbox.mapboxsdk.location.modes;

/**
 * Stand-in for the Mapbox Maps SDK's location render modes: the puck alone, or with an arrow
 * toward the location's bearing.
 */
public final class RenderMode {

    public static final int NORMAL = 0;
    public static final int COMPASS = 1;

    private RenderMode() {
    }
}
