package com.mapbox.mapboxsdk.location.modes;

/**
 * Stand-in for the Mapbox Maps SDK's location camera modes: the camera stays put, follows the
 * location, or follows it turned to the location's bearing.
 */
public final class CameraMode {

    public static final int NONE = 0;
    public static final int TRACKING = 1;
    public static final int TRACKING_COMPASS = 2;

    private CameraMode() {
    }
}
