package com.elbedor.android.lib.common.location;

import android.location.Location;

/**
 * Where the LocationEngine gets its locations from: started and stopped by the engine, asked for
 * the last location, and telling the engine of new ones through its LocationUpdateListener.
 */
abstract class LocationSource {

    interface LocationUpdateListener {
        void onLocationUpdate(Location location);

        void onLocationLost();

        void onCompassUpdate(float azimuth);

        void onCompassLost();
    }

    /**
     * Set once. Subclasses call it with each new location, and when locations or the compass are
     * lost.
     */
    protected final LocationUpdateListener listener;

    LocationSource(LocationUpdateListener listener) {
        this.listener = listener;
    }

    abstract boolean start();

    abstract boolean stop();

    /**
     * synchronously says whether the caller may wait for a fresh value. NativeLocationSource
     * ignores it.
     */
    abstract Location refreshLastLocation(boolean synchronously);

    abstract Location getLastLocation(boolean synchronously);

    abstract boolean isCompassAvailable();
}
