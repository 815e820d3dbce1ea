package com.elbedor.android.lib.common.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The LocationEngine is our central point to get the current user's location & compass
 * position.
 *
 * In order to obtain a LocationEngine instance, use getInstance(Context).
 *
 * LocationEngine does not immediately start location updates - in order to do that, you
 * need to call start().
 */
public class LocationEngine implements LocationSource.LocationUpdateListener {

    /**
     * Defines how the location engine requests location updates; passed on to the LocationSource.
     */
    public enum Priority {
        /**
         * Also used as the key of the instance pool, so each value gets at most one engine.
         */
        LOCATION_PRIORITY_GENERAL,
        LOCATION_PRIORITY_PASSIVE_ONLY
    }

    /** Defines which location provider was used in order to get the location updates */
    public enum Provider {
        /**
         * Reported by getProvider() from the LocationSource class chosen at construction.
         */
        LOCATION_PROVIDER_ANDROID, LOCATION_PROVIDER_GOOGLE
    }

    // Instance Pool - one LocationEngine per Priority
    private static final Map<Priority, LocationEngine> instances = new HashMap<>();

    /** Represents the status of the LocationEngine - Still offline - listeners will not be updated and start has not yet been called */
    public static final int STATUS_OFF = 0;
    /** Represents the status of the LocationEngine - Already resumed and listeners will be updated - a last-known location may already be set but not certain */
    public static final int STATUS_LOCATING = 1;
    /** Represents the status of the LocationEngine - Already resumed and listeners will be updated - Location fix has been acquired already */
    public static final int STATUS_FIX = 2;

    /** the current status of the LocationEngine */
    private int status = STATUS_OFF;

    /** Update listeners are used for components like the map that usually have a fixed position or heading. */
    private HashSet<LocationUpdateListener> updateListeners = new HashSet<>();

    /** Interface for all classes that want to get updated about the LocationEngine status changes */
    interface LocationStatusListener {
        /**
         * Called if the LocationEngine changes its current status.
         * @param status new status
         */
        void onLocationStatusChanged(int status);
    }

    /** Status listeners are used for components that want to get notified about changes in the state of the LocationEngine */
    private HashSet<LocationStatusListener> statusListeners = new HashSet<>();

    /**
     * Null when neither source could be built; every public operation then degrades to false or
     * null.
     */
    private LocationSource locationSource;

    /**
     * Kept after a location loss (setLastLocation(null) does not clear it), so getLastLocation may
     * return a stale fix.
     */
    private Location lastLocation = null;
    /**
     * Null means there is no heading; listeners were sent onCompassClear.
     */
    private Float lastHeading = null;

    /**
     * Broadcasts carry no extras; receivers must query the engine for values.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Returns the LocationEngine instance for the general priority; the same instance is returned
     * on every call.
     *
     * @param context Context
     * @return LocationEngine instance in case a location permission is granted, otherwise null
     */
    @Nullable
    public static LocationEngine getInstance(@NonNull Context context) {
        // Shortcut for the general priority.
        return getInstance(context, Priority.LOCATION_PRIORITY_GENERAL);
    }

    /**
     * Returns the LocationEngine instance for the given priority; the same instance is returned
     * on every call with the same priority.
     *
     * @param context Context
     * @param priority which priority to select
     * @return LocationEngine instance in case a location permission is granted, otherwise null
     */
    @Nullable
    public static LocationEngine getInstance(@NonNull Context context, Priority priority) {
        // The permission is checked on every call, so an engine already created is hidden, though
        // kept, once the permission is revoked.
        if (!RuntimePermissionHelper.anyLocationPermissionGranted(context)) {
            return null;
        }

        // The lock makes creation per priority happen at most once across threads.
        synchronized (instances) {
            LocationEngine result = instances.get(priority);
            if (result == null) {
                // The first caller's context is held by the engine, and through
                // LocalBroadcastManager, for the life of the process.
                result = new LocationEngine(context, priority);
                instances.put(priority, result);
            }
            return result;
        }
    }

    /**
     * Used internally to create the LocationEngine instance.
     *
     * @param context Context
     * @param priority priority for the location engine
     */
    private LocationEngine(@NonNull Context context, Priority priority) {
        // Logs the priority this pooled instance is created for.
        Logger.v("LocationEngine.ctor", "priority = " + priority);

        // The engine passes itself as the listener, so callbacks can arrive before the constructor
        // finishes.
        locationSource = getLocationSource(context, priority);

        // Used for the "location_update", "compass_update" and "location_status_update"
        // broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Registers a LocationUpdateListener - Listeners are not kept as WeakReferences but use a HashSet.
     * Thus it is crucial to unregister Listeners you are no longer interested in maintaining the
     * subscription. Failing to do so will lead to memory leaks.
     *
     * @param listener the listener that will receive updates
     */
    public void registerLocationUpdateListener(LocationUpdateListener listener) {
        // The sets are not synchronized, and iteration happens during callbacks. Registering or
        // unregistering from inside a callback can throw ConcurrentModificationException.
        updateListeners.add(listener);
    }

    /**
     * Removes a previously registered LocationUpdateListener.
     *
     * @param listener the listener to remove
     */
    public void unregisterLocationUpdateListener(LocationUpdateListener listener) {
        // Removing a listener that is not registered has no effect.
        updateListeners.remove(listener);
    }

    /**
     * Registers a LocationStatusListener - Listeners are not kept as WeakReferences but use a HashSet.
     * Thus it is crucial to unregister Listeners you are no longer interested in maintaining the
     * subscription. Failing to do so will lead to memory leaks.
     *
     * @param listener the listener that will be notified
     */
    public void registerLocationStatusListener(LocationStatusListener listener) {
        // Duplicates are ignored; each listener is notified once per change.
        statusListeners.add(listener);
    }

    /**
     * Removes a previously registered LocationStatusListener.
     *
     * @param listener the listener to remove
     */
    public void unregisterLocationStatusListener(LocationStatusListener listener) {
        // Removing a listener that is not registered has no effect.
        statusListeners.remove(listener);
    }

    /**
     * Returns the current status of the LocationEngine - Use this in the LocationStatusListeners
     * or in other places where you need to know if the LocationEngine is active and does send out
     * Locations and Compass-Updates and how complete it already is.
     *
     * @return current status of the LocationEngine
     */
    public int getStatus() {
        // Returns one of STATUS_OFF, STATUS_LOCATING or STATUS_FIX.
        return status;
    }

    /**
     * Commands the client (via the LocationSource) to start location updates.
     *
     * @return true on success.
     */
    public boolean start() {
        // Returns false when there is no source or the source refuses to start; the status is then
        // unchanged.
        boolean success = locationSource != null && locationSource.start();
        if (success) {
            // The status must be LOCATING before the location is pushed, so that a known location
            // moves it on to FIX.
            setStatus(STATUS_LOCATING);
            // Re-sends the cached or last-known location. If there is none, it stays LOCATING and
            // listeners are cleared.
            setLastLocation(getLastLocation());
        }
        return success;
    }

    /**
     * Commands the client (via the LocationSource) to stop location updates; also notifies all
     * listeners to clear location and compass.
     *
     * @return true on success.
     */
    public boolean stop() {
        // Listeners are cleared only on a successful stop.
        boolean success = locationSource != null && locationSource.stop();
        if (success) {
            for (LocationUpdateListener listener : updateListeners) {
                listener.onLocationClear();
                listener.onCompassClear();
            }
            // Going OFF after the clears makes later null locations skip notifications.
            setStatus(STATUS_OFF);
        }
        return success;
    }

    /**
     * Simple Test if the LocationEngine was already started and is running.
     *
     * @return boolean that marks if the engine was already started
     */
    public boolean isStarted() {
        // True for both LOCATING and FIX.
        return status > STATUS_OFF;
    }

    /**
     * Commands the client (via the LocationSource) to refresh the last location.
     *
     * @return the location returned by the LocationSource, or null
     */
    public Location refreshLastLocation() {
        // Defaults to an asynchronous refresh.
        return refreshLastLocation(false);
    }

    /**
     * Commands the client (via the LocationSource) to refresh the last location, can be enforced
     * to only work synchronously.
     *
     * @param synchronously whether the refresh should work synchronously
     * @return the location returned by the LocationSource, or null
     */
    public Location refreshLastLocation(boolean synchronously) {
        // The result is returned but not stored in lastLocation.
        return locationSource != null ? locationSource.refreshLastLocation(synchronously) : null;
    }

    /**
     * Returns the last location commanded by the client (via the LocationSource); this value is asynchronous.
     *
     * @return last known location (may be out-of-date) or null
     */
    public Location getLastLocation() {
        // Defaults to an asynchronous lookup.
        return getLastLocation(false);
    }

    /**
     * Returns the last location, or asks the client (via the LocationSource) for the last-known
     * location, which can be enforced to only work synchronously.
     *
     * @param synchronously whether the LocationSource should work synchronously
     * @return last known location (may be out-of-date) or null
     */
    public Location getLastLocation(boolean synchronously) {
        // The cached value always wins, even when it is old; the source is asked only when nothing
        // was cached.
        if (lastLocation != null) {
            return lastLocation;
        }

        // The source's answer is returned without being cached here.
        return locationSource != null ? locationSource.getLastLocation(synchronously) : null;
    }

    /** Returns the last location only if it is at most the given number of milliseconds old. */
    public Location getRecentLocation(long milliseconds) {
        // A null location, or one older than the limit, gives null.
        Location lastLocation = getLastLocation();
        if (lastLocation == null) {
            return null;
        }
        long currentTime = System.currentTimeMillis();
        long lastLocationTime = lastLocation.getTime();
        // For example, a limit of 5000 with a location 6000 ms old gives null. A fix time in the
        // future gives a negative age and counts as recent.
        return (currentTime - lastLocationTime) <= milliseconds ? lastLocation : null;
    }

    /**
     * Returns the last known heading (compass) status, i.e. the heading of the device.
     *
     * @return last known compass value
     */
    public Float getLastHeading() {
        // Null after a compass loss or before the first reading.
        return lastHeading;
    }

    /**
     * Return information about the availability of a compass (magnetic field sensor); false for always-off.
     *
     * @return true if the compass is available
     */
    public boolean isCompassAvailable() {
        // False when no source exists.
        return locationSource!=null && locationSource.isCompassAvailable();
    }

    /**
     * Send the new location to all registered update listeners if there is a last valid location.
     */
    private void sendLocationUpdate() {
        // Nothing is sent while LOCATING or OFF, so pushes before start() are cached silently.
        if (lastLocation != null && status == STATUS_FIX) {
            for (LocationUpdateListener listener : updateListeners) {
                listener.onLocationUpdate(lastLocation);
            }
            // Broadcasts carry no extras; receivers must query the engine for values.
            localBroadcastManager.sendBroadcast(new Intent("location_update"));
        }
    }

    /** Send the compass update to all registered update listeners. */
    private void sendCompassUpdate() {
        // Only called with a non-null heading; clears go through onCompassClear instead.
        for (LocationUpdateListener listener : updateListeners) {
            listener.onCompassUpdate(lastHeading);
        }
        // Broadcasts carry no extras; receivers must query the engine for values.
        localBroadcastManager.sendBroadcast(new Intent("compass_update"));
    }

    /**
     * Creates a LocationSource, preferring the Play Services one over the native one.
     *
     * @param context Context
     * @param priority priority for the location engine
     * @return fitting LocationSource or null if none available
     */
    private LocationSource getLocationSource(@NonNull Context context, Priority priority) {
        // Tries Play Services first; any construction failure falls back to the native source.
        LocationSource result = null;
        try {
            result = new PlayServicesLocationSource(context, this, priority);
            Logger.v("LocationEngine.getLocationSource", "Got a Play Services Location Source");
        } catch (Exception e) {
            // Fall back to the native source below
        }

        // Reached whenever the Play Services source could not be constructed.
        if (result == null) {
            try {
                result = new NativeLocationSource(context, this, priority);
                Logger.v("LocationEngine.getLocationSource", "Got a Native Location Source");
            } catch (Exception e) {
                // No location source available
            }
        }

        // Null means neither source could be constructed.
        return result;
    }

    /**
     * Sets the status of the LocationEngine to a new value and informs all listeners about it.
     * @param status new status to apply
     */
    private void setStatus(int status) {
        // Listeners are notified even if the status did not change.
        this.status = status;
        for (LocationStatusListener listener : statusListeners) {
            listener.onLocationStatusChanged(status);
        }
        // Broadcasts carry no extras; receivers must query the engine for values.
        localBroadcastManager.sendBroadcast(new Intent("location_status_update"));
    }

    /**
     * Cleanly sets the last location commanded by the client (via the LocationSource) and sends
     * out all registered updates. In case null is given, it is assumed that the location was lost.
     *
     * @param location new location, null if the location was lost
     */
    private void setLastLocation(Location location) {
        // A null location is treated as a loss, but only while running; lastLocation itself is
        // left as it was.
        if (location == null) {
            if (status != STATUS_OFF) {
                for (LocationUpdateListener listener : updateListeners) {
                    listener.onLocationClear();
                    listener.onCompassClear();
                }
                // Drops FIX back to LOCATING so that the next location restores FIX.
                setStatus(STATUS_LOCATING);
            }
            return;
        }
        lastLocation = location;
        // From OFF the status never jumps straight to FIX; the location is cached but not sent.
        if (status == STATUS_LOCATING)
            setStatus(STATUS_FIX);
        // Notifies listeners only if the status is FIX.
        sendLocationUpdate();
    }

    /**
     * Notifies all listeners that the location was lost.
     */
    private void clearLastLocation() {
        // Shortcut for setLastLocation(null).
        setLastLocation(null);
    }

    /** Sets and sends a new compass (heading) update to all registered listeners. In case null is given, the clear will be fired. */
    private void setLastHeading(Float heading) {
        // A null heading notifies listeners with a clear instead of an update, and no broadcast is
        // sent.
        lastHeading = heading;
        if (heading == null) {
            for (LocationUpdateListener listener : updateListeners) {
                listener.onCompassClear();
            }
        } else {
            // Sends the heading update and the "compass_update" broadcast.
            sendCompassUpdate();
        }
    }

    /** Clears the last heading (compass) update and informs all listeners about the clear. */
    private void clearLastHeading() {
        // Shortcut for setLastHeading(null).
        setLastHeading(null);
    }

    /**
     * Informs the caller what kind of provider the used LocationSource is.
     *
     * @return null if there is no known LocationSource - otherwise an enum reflecting the provider type
     */
    public Provider getProvider() {
        // Null when no source was created.
        if (locationSource instanceof NativeLocationSource) {
            return Provider.LOCATION_PROVIDER_ANDROID;
        }
        if (locationSource instanceof PlayServicesLocationSource) {
            return Provider.LOCATION_PROVIDER_GOOGLE;
        }
        return null;
    }

    /**
     * Callback from the LocationSource; it may run before start() has been called.
     */
    @Override
    public void onLocationUpdate(Location location) {
        // Feeds the location through the status rules in setLastLocation.
        setLastLocation(location);
    }

    /**
     * The heading is cleared first, then the location. While running, listeners get onCompassClear
     * twice.
     */
    @Override
    public void onLocationLost() {
        // The heading is cleared first, then the location. While running, listeners get
        // onCompassClear twice.
        clearLastHeading();
        clearLastLocation();
    }

    /**
     * Callback from the LocationSource for compass readings.
     */
    @Override
    public void onCompassUpdate(float azimuth) {
        // The value is boxed to a Float; it is always non-null, so the update path is taken.
        setLastHeading(azimuth);
    }

    /**
     * Callback from the LocationSource when the compass is lost.
     */
    @Override
    public void onCompassLost() {
        // Only the heading is cleared; the location and status stay unchanged.
        clearLastHeading();
    }

    /**
     * The LocationEngine sends its location and compass updates through this interface
     * to all LocationEngine clients.
     */
    public interface LocationUpdateListener {

        /**
         * Sends the location update.
         *
         * @param location new location
         */
        void onLocationUpdate(Location location);

        /** Informs listeners that they should stop listening because we lost the location. */
        void onLocationClear();

        /**
         * Sends the compass update.
         * @param azimuth heading value
         */
        void onCompassUpdate(float azimuth);

        /**
         * Called if the compass was lost.
         */
        void onCompassClear();
    }

}
