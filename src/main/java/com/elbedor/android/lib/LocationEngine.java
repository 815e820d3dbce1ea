package com.elbedor.android.lib;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.maprenderergl.entities.GeoPoint;

import java.util.List;

/**
 * Shared location source. It uses the fused provider when Play services are available and
 * LocationManager otherwise. It implements both listener types so one instance can register with
 * either.
 */
public class LocationEngine implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener{

    private static LocationEngine instance = null;

    // without Google services we talk to the android LM directly
    private LocationManager androidLocationManager = null;

    // for Google services let's talk to the googleApiClient instead
    private GoogleApiClient googleApiClient = null;

    private LocationStatusChangeListener statusChangeListener = null;
    private LocationUpdateListener updateListener = null;

    private Location lastLocation = null;

    private boolean locating = false;
    private boolean fix = false;

    /**
     * Minimum distance (10 m) and minimum time (5000 ms) between LocationManager updates. A cached
     * fix older than 600 s (600000 ms, ten minutes) is ignored.
     */
    public static final int CONF_METERS_LOCATIONUPDATECRITERIA = 10;
    public static final int CONF_MS_LOCATIONUPDATECRITERIA = 5000;
    public static final long CONF_SECS_MAX_LASTFIX_AGE = 600;

    private Context applicationContext = null;

    /**
     * Lazy creation is not synchronized, so the first call has to come from a single thread.
     */
    public static LocationEngine getInstance(Context ctx) {
        if (instance == null) {
            instance = new LocationEngine(ctx);
        }

        return instance;
    }

    public LocationEngine(Context ctx) {
        init(ctx);
    }

    public void setLocationStatusChangeListener(LocationStatusChangeListener slcl) {
        statusChangeListener = slcl;
    }
    public void setLocationUpdateListener(LocationUpdateListener ul) {
        updateListener = ul;
    }

    public boolean hasFix() {
        return fix;
    }

    public boolean isLocating() {
        return locating;
    }

    /**
     * Keeps the first application context so an Activity is not held. The LocationManager is
     * always set up, because onConnectionFailed falls back to it and startLocating uses it to
     * check provider state.
     */
    public void init(Context ctxt) {
        Logger.v("LocationEngine.initializeOrRefresh");
        if (applicationContext == null) {
            applicationContext = ctxt.getApplicationContext();
        }

        // Create an instance of GoogleAPIClient, if GoogleServices are available
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctxt)
                == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(ctxt)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        androidLocationManager = (LocationManager)applicationContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean startLocating() {
        Logger.v("LocationEngine.startLocating");
        boolean LMsuccess = false;

        // Resetting fix makes the next onLocationChanged notify the status listener again.
        fix = false;

        // if at least one of both are turned on and visible
        if (androidLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || androidLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            // if we have GooglePlayServices available, use FusedLocationApi
            if (googleApiClient != null) {
                // connect() is asynchronous. Updates are requested in onConnected only if locating
                // is true by then, and locating is set further down.
                googleApiClient.connect();
                LMsuccess = true;

            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);

                // turn on the best provider and additionally the GPS and Network providers
                // if they're available; onLocationChanged then keeps the better location


                String provider = androidLocationManager.getBestProvider(criteria, true);

                boolean connectSuccess = false;
                if (provider != null && androidLocationManager.isProviderEnabled(provider)) {
                    LocationProvider LP;
                    LP = androidLocationManager.getProvider(provider);
                    if (LP != null) {
                        androidLocationManager.requestLocationUpdates(LP.getName(),
                                CONF_MS_LOCATIONUPDATECRITERIA,
                                CONF_METERS_LOCATIONUPDATECRITERIA,
                                this);
                        connectSuccess = true;

                        // Being registered on a network-only best provider does not count as
                        // success. Only GPS, or the GPS registration below, makes this return
                        // true.
                        LMsuccess = LocationManager.GPS_PROVIDER.equals(provider);
                    }
                }

                // Also listens to network unless it is already the registered best provider.
                // onLocationChanged keeps the better of the two.
                if (!connectSuccess || !LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    if (androidLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        LocationProvider LP;
                        LP = androidLocationManager.getProvider(LocationManager.NETWORK_PROVIDER);
                        if (LP != null) {
                            androidLocationManager.requestLocationUpdates(LP.getName(),
                                    CONF_MS_LOCATIONUPDATECRITERIA,
                                    CONF_METERS_LOCATIONUPDATECRITERIA,
                                    this);
                        }
                    }

                }

                if (!connectSuccess || !LocationManager.GPS_PROVIDER.equals(provider)) {
                    if (androidLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        LocationProvider LP;
                        LP = androidLocationManager.getProvider(LocationManager.GPS_PROVIDER);
                        if (LP != null) {
                            androidLocationManager.requestLocationUpdates(LP.getName(),
                                    CONF_MS_LOCATIONUPDATECRITERIA,
                                    CONF_METERS_LOCATIONUPDATECRITERIA,
                                    this);
                            LMsuccess = true;
                        }
                    }
                }
            }
        }
        if (statusChangeListener != null) {
            statusChangeListener.onLocationStatusChanged();
        }

        locating = LMsuccess;

        // Replays a recent cached fix so listeners get a position at once. This also sets fix.
        Location lastLocation = getRecentLastFix();
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
        return LMsuccess;
    }

    public void stopLocating() {
        Logger.v("LocationEngine.stopLocating");
        // Remove location listeners
        if (googleApiClient != null) {
            // Removing updates is valid only while connected. A client that is still connecting is
            // just disconnected.
            try { // avoids a crash if the Google Location process has already died
                if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
                    if (googleApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    }
                    googleApiClient.disconnect();
                }

            }  catch (IllegalStateException e) {
                Logger.w("LocationEngine.stopLocationListener", "The Google Location process has probably already died");
            }

        } else if (androidLocationManager != null) {
            androidLocationManager.removeUpdates(this);
        }

        locating = false;
        if (statusChangeListener != null) {
            statusChangeListener.onLocationStatusChanged();
        }
        if (updateListener != null) {
            // Tells the listener to drop the position it is showing.
            updateListener.locationClear();
        }
    }

    /**
     * finds last recent location among all providers
     * @return location or null
     */
    public Location getRecentLastFix() {
        // Fused mode returns the fused last location, or the cached one while disconnected, and
        // returns null if it is older than ten minutes. LocationManager mode takes the best fix across all providers (including
        // disabled ones), merges it with the cache, and returns null if it is older than ten
        // minutes.
        Logger.d("LocationEngine.getRecentLastFix");

        Location lastLocation = null;

        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } else {
                lastLocation = this.lastLocation;
            }
            if (lastLocation != null
                    && (System.currentTimeMillis() - lastLocation.getTime()) > CONF_SECS_MAX_LASTFIX_AGE * 1000) {
                return null;
            }

        } else if (androidLocationManager != null) {
            // iterate over all providers
            // if one is better, pick it
            List<String> providers = androidLocationManager.getProviders(false);
            for (String provider : providers) {
                Location location = androidLocationManager.getLastKnownLocation(provider);
                if (location != null && FrameworkHelper.isBetterLocation(location, lastLocation)) {
                    lastLocation = location;
                }
            }

            if (this.lastLocation != null && FrameworkHelper.isBetterLocation(this.lastLocation, lastLocation)) {
                lastLocation = this.lastLocation;
            } else {
                // Stores the winner back so the cache is no worse than what the providers report.
                this.lastLocation = lastLocation;
            }

            if (lastLocation == null) {
                return null;
            }
            long lastLocationTime = lastLocation.getTime();
            if ((System.currentTimeMillis() - lastLocationTime) > CONF_SECS_MAX_LASTFIX_AGE * 1000) {
                return null;
            }
        } else {
            return null;
        }
        return lastLocation;
    }

    /**
     * Only lastLocation is filtered by quality. The update listener and the "location_update"
     * broadcast get every location, including worse ones. The broadcast carries no extras.
     */
    @Override
    public void onLocationChanged(Location location) {
        // first we have to find out if it is a "better" location
        // make this a synchronized block to make it 100% safe
        // as this method can be triggered by different providers / event types concurrently

        synchronized (this) {
            // we decide whether the new location is good or not
            if (lastLocation == null || FrameworkHelper.isBetterLocation(location, lastLocation)) {
                lastLocation = location;
            }
        }

        if (updateListener != null) {
            updateListener.locationUpdate(new GeoPoint(location.getLatitude(), location.getLongitude()), location.getAccuracy());
        }

        // The status listener hears about only the first fix since startLocating.
        if (!fix) {
            fix = true;
            if (statusChangeListener != null) {
                statusChangeListener.onLocationStatusChanged();
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(new Intent("location_update"));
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

    @Override
    public void onConnected(Bundle arg0) {
        Logger.v("LocationEngine.onConnected");
        // stopLocating may have run before the connection completed. In that case no updates are
        // requested.
        if (locating) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    LocationRequest.create().setInterval(5000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), this);
        }

    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    /**
     * Dropping the client sends startLocating down the LocationManager branch. The client stays
     * null until init runs again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        // fall back to the android location manager
        googleApiClient = null;
        startLocating();
    }

    /**
     * 	@see {@link #setLocationStatusChangeListener(LocationStatusChangeListener listener)}
     */
    public interface LocationStatusChangeListener {
        /**
         * Source of change is {@link #startLocating() startLocating} or
         * {@link #stopLocating() stopLocating}. The new status will be notified.
         */
        public void onLocationStatusChanged();
    }

    /**
     * 	@see {@link #setLocationUpdateListener(LocationUpdateListener listener)}
     */
    public interface LocationUpdateListener {
        /**
         * Delivers a new location together with its accuracy in meters.
         */
        public void locationUpdate(GeoPoint location, float accuracyInMeters);

        /**
         * Indicates that a location should be discarded
         */
        public void locationClear();

    }

}
