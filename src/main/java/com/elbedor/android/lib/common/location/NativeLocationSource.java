/*
 * Registers with LocationManager for the providers chosen at construction and keeps the best
 * location seen, from both live updates and the providers' last known locations. bestLocation is
 * shared by the update callback on the main thread and by refreshLastLocation on the caller's
 * thread, so both read and replace it under the object's lock. start must be called before updates
 * arrive, and stop ends them for every provider at once.
 */
package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;

/**
 * Locations from Android's LocationManager: the GPS and network providers, or only the passive
 * one for LOCATION_PRIORITY_PASSIVE_ONLY. A location reaches the engine only when it is better
 * than the best one so far (FrameworkHelper.isBetterLocation). It reads no compass.
 */
class NativeLocationSource extends LocationSource implements LocationListener {

    /**
     * Passed to requestLocationUpdates: updates at most every 5000 ms and only after a move of 10
     * m.
     */
    private static final int MIN_METERS_BETWEEN_UPDATES = 10;
    private static final int MIN_MS_BETWEEN_UPDATES = 5000;

    private final LocationManager locationManager;
    private final String[] providers;
    private Location bestLocation;

    NativeLocationSource(Context context, LocationUpdateListener listener, LocationEngine.Priority priority) {
        super(listener);
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        providers = priority == LocationEngine.Priority.LOCATION_PRIORITY_PASSIVE_ONLY
                ? new String[] { LocationManager.PASSIVE_PROVIDER }
                : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
    }

    @Override
    boolean start() {
        boolean started = false;
        // Each provider is tried on its own: a disabled one is skipped, one that throws is logged,
        // and the source counts as started if any one of them registered.
        for (String provider : providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Callbacks are delivered on the main looper, whichever thread calls start.
                    locationManager.requestLocationUpdates(provider, MIN_MS_BETWEEN_UPDATES, MIN_METERS_BETWEEN_UPDATES, this, Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Logger.w("NativeLocationSource.start", "No updates from " + provider + ": " + e);
            }
        }
        return started;
    }

    @Override
    boolean stop() {
        // One call removes this listener from every provider, so it returns true without checking
        // which providers were registered.
        locationManager.removeUpdates(this);
        return true;
    }

    /** The best of the providers' last known locations and the ones received. */
    @Override
    synchronized Location refreshLastLocation(boolean synchronously) {
        // getProviders(false) lists all providers, enabled or not and not only those chosen at
        // construction, so a last location from any of them can become the best. The synchronously
        // flag is not read.
        for (String provider : locationManager.getProviders(false)) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && FrameworkHelper.isBetterLocation(location, bestLocation)) {
                    bestLocation = location;
                }
            } catch (SecurityException e) {
                Logger.w("NativeLocationSource.refreshLastLocation", "No location from " + provider + ": " + e);
            }
        }
        return bestLocation;
    }

    @Override
    Location getLastLocation(boolean synchronously) {
        return refreshLastLocation(synchronously);
    }

    @Override
    boolean isCompassAvailable() {
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The comparison and the replacement happen under the lock so refreshLastLocation cannot
        // interleave; the listener is called after the lock is released, and only for a location
        // that became the best.
        synchronized (this) {
            if (!FrameworkHelper.isBetterLocation(location, bestLocation)) {
                return;
            }
            bestLocation = location;
        }
        listener.onLocationUpdate(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
