package com.mapbox.mapboxsdk.style.layers;

/**
 * Stand-in for the Mapbox Maps SDK's layer property values that the app sets.
 */
public final class Property {

    public static final String ICON_ROTATION_ALIGNMENT_VIEWPORT = "viewport";

    public static final String ICON_ANCHOR_BOTTOM = "bottom";

    private Property() {
    }
}
