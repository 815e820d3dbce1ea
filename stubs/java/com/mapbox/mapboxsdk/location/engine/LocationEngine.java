package com.mapbox.mapboxsdk.location.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the location engine of the Mapbox Maps SDK: the device's location, from the
 * enabled providers of the platform's LocationManager.
 */
@SuppressLint("MissingPermission")
public class LocationEngine {

    private final LocationManager locationManager;
    private final Map<LocationEngineCallback<LocationEngineResult>, LocationListener> listeners = new HashMap<>();

    public LocationEngine(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Gives the newest location that a provider knows, if any. */
    public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
        Location last = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            callback.onFailure(e);
            return;
        }
        // With no known location neither callback runs; the Mapbox SDK's engine calls onFailure
        // instead.
        if (last != null) {
            callback.onSuccess(new LocationEngineResult(last));
        }
    }

    /**
     * Registers with every enabled provider but the passive one and uses only the request's
     * interval, where the Mapbox SDK's engine picks one provider by the request's priority.
     */
    public void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onSuccess(new LocationEngineResult(location));
        listeners.put(callback, listener);
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
                }
            }
        } catch (SecurityException e) {
            callback.onFailure(e);
        }
    }

    public void removeLocationUpdates(LocationEngineCallback<LocationEngineResult> callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
