package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;

/**
 * The fused locations of Google Play services. The build holds no Play services location library
 * (it needs the Play services app, which this build's devices and Robolectric lack), so making one
 * fails and the LocationEngine falls back to the NativeLocationSource.
 */
class PlayServicesLocationSource extends LocationSource {

    PlayServicesLocationSource(Context context, LocationUpdateListener listener, LocationEngine.Priority priority) {
        super(listener);
        // Always throws, so no instance exists and none of the methods below is ever reached.
        throw new UnsupportedOperationException("Google Play services location is not available");
    }

    @Override
    boolean start() {
        // Reports not started, as a source that cannot run.
        return false;
    }

    @Override
    boolean stop() {
        return false;
    }

    @Override
    Location refreshLastLocation(boolean synchronously) {
        return null;
    }

    @Override
    Location getLastLocation(boolean synchronously) {
        return null;
    }

    @Override
    boolean isCompassAvailable() {
        return false;
    }
}
