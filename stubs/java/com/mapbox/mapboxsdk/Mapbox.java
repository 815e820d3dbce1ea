package com.mapbox.mapboxsdk;

import android.content.Context;

/**
 * Stand-in for the Mapbox Maps SDK's entry point (the SDK's map needs an Android-only native
 * renderer). It only records that the app has set the SDK up.
 */
public final class Mapbox {

    private static Mapbox instance;

    private Mapbox() {
    }

    /**
     * The token is ignored, while Mapbox stores it.
     */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox();
        }
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }
}
