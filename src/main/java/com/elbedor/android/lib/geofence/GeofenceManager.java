/*
 * Registers geofences with the Google Play Services location APIs: one dwell geofence per known
 * map region, and a single moving exit geofence around the user's last location that drives
 * background location tracking. Each public add call only queues a task; queuing connects the
 * Google API client, onConnected runs the queued tasks one by one, and the client disconnects once
 * the queue is empty. The tracking geofence's radius and lifetime come from the user's speed via
 * getDesiredIntervalForSpeed, it is saved in preferences so it can be restored, and an
 * elapsed-time alarm fires a timeout intent when it is due to expire.
 */
package com.elbedor.android.lib.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.service.GeofenceService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Manager class for ElbedorGeofences.
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    /**
     * The desired interval in seconds is multiplied by this factor to get the expiration duration in seconds
     * for the geofences of {@link #addLocationTrackingGeofence()}.
     */
    public static final double LOCATION_TRACKINT_GEOFENCE_EXPIRATION_DURATION_FACTOR = 1.5;

    /**
     * The minimum speed at which we create the moving geofence for background location tracking.
     */
    public static final float LOCATION_TRACKING_GEOFENCE_SPEED_MIN = 0.33333334f  // m/s
            ;

    /**
     * The maximum speed at which we create the moving geofence for background location tracking.
     */
    public static final float LOCATION_TRACKING_GEOFENCE_SPEED_MAX = 185.18518f // m/s
            ;

    /**
     * The minimum interval at which we create the moving geofence for background location tracking.
     */
    public static final long LOCATION_TRACKING_GEOFENCE_DESIRED_INTERVAL_MIN = 10 * 60;  // 10 min

    /**
     * The maximum interval at which we create the moving geofence for background location tracking.
     */
    public static final long LOCATION_TRACKING_GEOFENCE_DESIRED_INTERVAL_MAX = 90 * 60;  // 90 min

    /**
     * The minimum radius of moving geofence for background location tracking.
     */
    public static final float LOCATION_TRACKING_GEOFENCE_RADIUS_MIN = 200;  // 200m

    /**
     * The maximum radius of moving geofence for background location tracking.
     */
    public static final float LOCATION_TRACKING_GEOFENCE_RADIUS_MAX = 1e6f;  // 1000km

    /**
     * The longest we'll wait for a new location before retrying.
     */
    public static final long LOCATION_TRACKING_GEOFENCE_MAX_TIMEOUT = 24 * 60 * 60; // 1 day in seconds

    /**
     * static instance of this singleton.
     */
    private static GeofenceManager instance = null;

    /**
     * Holds the application context taken in the constructor, so the process-wide singleton keeps
     * no reference to the caller's own context.
     */
    private final Context ctx;

    /**
     * This is a task queue for tasks that are run when the Google Play Services client is connected.
     */
    private final Queue<Runnable> taskQueue;

    /**
     * Google API client for any geofence interaction.
     */
    private final GoogleApiClient googleApiClient;

    /**
     * PendingIntent to service that gets called when discover geofences fire dwell transitions.
     */
    private final PendingIntent discoverGeofencePendingIntent;

    /**
     * Set only when user tracking was enabled when the singleton was built; otherwise this, the
     * exit intent and alarmManager are null and addLocationTrackingGeofence does nothing.
     */
    private final PendingIntent locationTrackingGeofenceExpiredPendingIntent;

    private final PendingIntent locationTrackingGeofencePendingIntent;

    private final PreferenceHelper preferenceHelper;

    private final AlarmManager alarmManager;

    /**
     * Only the context of the first call is used; later callers get the same instance whatever
     * context they pass.
     */
    public static GeofenceManager getInstance(final Context ctx) {
        if (instance == null) {
            instance = new GeofenceManager(ctx);
        }
        return instance;
    }

    private GeofenceManager(final Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.googleApiClient = new GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        this.preferenceHelper = PreferenceHelper.getInstance(ctx);

        // All three PendingIntents use request code 0 and the same service, so their distinct
        // actions are what keep the system from treating them as one PendingIntent and overwriting
        // each other.
        Intent geofenceIntent = new Intent(ctx, GeofenceService.class);
        geofenceIntent.setAction("geofence");
        this.discoverGeofencePendingIntent = PendingIntent.getService(ctx, 0, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Tracking is checked once here; since the instance lives for the process, the tracking
        // fields reflect the preference as it was at construction.
        if (preferenceHelper != null && preferenceHelper.isUserTrackingEnabled()) {
            this.alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent locationTrackingGeofenceIntent = new Intent(ctx, GeofenceService.class);
            locationTrackingGeofenceIntent.setAction("location_tracking_geofence");
            this.locationTrackingGeofencePendingIntent = PendingIntent.getService(ctx, 0, locationTrackingGeofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            Intent locationTrackingGeofenceExpiredIntent = new Intent(ctx, GeofenceService.class);
            locationTrackingGeofenceExpiredIntent.setAction("location_tracking_geofence_timeout");
            // The two geofence intents are mutable so Play Services can add the transition details
            // to them; the alarm intent carries nothing extra and is immutable.
            this.locationTrackingGeofenceExpiredPendingIntent = PendingIntent.getService(ctx, 0, locationTrackingGeofenceExpiredIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            alarmManager = null;
            locationTrackingGeofencePendingIntent = null;
            locationTrackingGeofenceExpiredPendingIntent = null;
        }

        this.taskQueue = new LinkedList<>();
    }

    @Nullable
    private Runnable popTaskFromQueue() {
        Runnable task = null;
        if (googleApiClient != null) {
            synchronized (this) {
                if (googleApiClient.isConnected()) {
                    task = taskQueue.poll();
                    if (task == null) {
                        googleApiClient.disconnect();
                    }
                }
            }
        }
        return task;
    }

    /**
     * Queues the task and calls connect when the client is not connected; a null task is ignored.
     */
    private void pushTaskToQueue(final Runnable task) {
        if (googleApiClient != null && task != null) {
            synchronized (this) {
                taskQueue.add(task);
                if (!googleApiClient.isConnected()) {
                    if (!googleApiClient.isConnected()) {
                        googleApiClient.connect();
                    }
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable final Bundle connectionHint) {
        // Drains the queue on the connection callback; the loop ends when popTaskFromQueue returns
        // null, which has already disconnected the client if the queue ran dry.
        while (true) {
            final Runnable task = popTaskFromQueue();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (final Throwable t) {
                Logger.e("GeofenceManager.onConnected", t);
            }
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {
    }

    /**
     * Nothing is done on failure, so queued tasks wait until a later pushTaskToQueue finds the
     * client unconnected and calls connect again.
     */
    @Override
    public void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
    }

    /**
     * The geofence list is built from ElbedorGeofence data each time the task runs, so a failed
     * asset load yields no fences.
     */
    public void addDiscoverGeofences() {
        pushTaskToQueue(new Runnable() {
            @Override
            public void run() {
                if (DeviceHelper.supportsDiscover()) {
                    List<Geofence> geofences = new ArrayList<>();

                    Collection<ElbedorGeofence> elbedorGeofences;
                    // A guide app monitors only its bundled map's region, and none if that map id
                    // has no entry; other builds monitor every loaded region.
                    if (ElbedorBuildConfig.isGuideApp()) {
                        elbedorGeofences = new ArrayList<>(1);
                        ElbedorGeofence geofence = ElbedorGeofence.getGeofence(ElbedorBuildConfig.getGuideBundledMapId());
                        if (geofence != null) {
                            elbedorGeofences.add(geofence);
                        }
                    } else {
                        elbedorGeofences = ElbedorGeofence.getGeoFences();
                    }

                    for (ElbedorGeofence elbedorGeofence : elbedorGeofences) {
                        // Request ids are the map ids as strings via getDiscoverGeofenceRequestId.
                        // Each fence never expires and reports only a DWELL transition, after 3
                        // minutes (180000 ms) inside the circle.
                        geofences.add((new Geofence.Builder())
                                .setRequestId(getDiscoverGeofenceRequestId(elbedorGeofence.getMapId()))
                                .setCircularRegion(
                                        elbedorGeofence.getCenter().getLatitude(),
                                        elbedorGeofence.getCenter().getLongitude(),
                                        elbedorGeofence.getRadius())
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setLoiteringDelay(3 * 60 * 1000)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
                                .build());
                    }
                    if (RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                        try {
                            // INITIAL_TRIGGER_DWELL lets a user who is already inside a region get
                            // a dwell event once the loitering delay passes, without first having
                            // to enter.
                            LocationServices.GeofencingApi.addGeofences(googleApiClient, (new GeofencingRequest.Builder())
                                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                                            .addGeofences(geofences)
                                            .build(),
                                    discoverGeofencePendingIntent)
                                    .setResultCallback(GeofenceManager.this);
                        } catch (SecurityException e) {
                            // location permission missing, nothing is added
                        }
                    }
                }
            }
        });
    }

    /**
     * Passes no stored geofence, so the task always builds a fresh one around the last known
     * location, sized for this speed.
     */
    public void addLocationTrackingGeofence(float speed) {
        addLocationTrackingGeofence(speed, null);
    }

    /**
     * Reuses the geofence last saved in preferences if there is one; otherwise speed 0 yields the
     * 200 m radius and the one-day timeout.
     */
    public void addLocationTrackingGeofence() {
        BackgroundTrackingGeofence backgroundTrackingGeofence = null;
        if (preferenceHelper != null) {
            backgroundTrackingGeofence = preferenceHelper.getLastBackgroundTrackingGeofence();
            if (backgroundTrackingGeofence != null) {
                Logger.v("GeofenceManager.addLocationTrackingGeofence",
                        "Restored from preferences: {center: {lat: " + backgroundTrackingGeofence.getCenter().getLatitude() + ", lng: " + backgroundTrackingGeofence.getCenter().getLongitude() + "}, radius: " + backgroundTrackingGeofence.getRadius() + "}");
            }
        }
        addLocationTrackingGeofence(0f, backgroundTrackingGeofence);
    }

    public void addLocationTrackingGeofence(final float speed, final BackgroundTrackingGeofence backgroundTrackingGeofence) {
        pushTaskToQueue(new Runnable() {
            @Override
            public void run() {
                if (preferenceHelper == null || alarmManager == null || locationTrackingGeofencePendingIntent == null || locationTrackingGeofenceExpiredPendingIntent == null) {
                    // user tracking is disabled
                    return;
                }
                BackgroundTrackingGeofence localBackgroundTrackingGeofence = backgroundTrackingGeofence;
                if (RuntimePermissionHelper.isLocationPermissionEnabled(ctx)) {
                    try {
                        if (localBackgroundTrackingGeofence == null) {
                            // Radius is speed times interval, raised to at least 200 m. Example:
                            // speed 10 m/s gives interval 851 s and radius 8510 m; speed 0 gives 0
                            // m, raised to 200.
                            float sanitizedRadius = Math.max(GeofenceManager.getTrackingGeofenceRadiusForSpeed(speed), LOCATION_TRACKING_GEOFENCE_RADIUS_MIN);
                            long desiredInterval = GeofenceManager.getDesiredIntervalForSpeed(speed);
                            final long expirationDuration;
                            // Speeds below LOCATION_TRACKING_GEOFENCE_SPEED_MIN give an interval
                            // under 600 s, e.g. 591 s at speed 0, and then the one-day timeout
                            // (86400 s) is used; otherwise the interval is scaled by 1.5, e.g. 851
                            // s becomes 1276 s after truncation.
                            if (desiredInterval < LOCATION_TRACKING_GEOFENCE_DESIRED_INTERVAL_MIN) {
                                expirationDuration = LOCATION_TRACKING_GEOFENCE_MAX_TIMEOUT;
                            } else {
                                expirationDuration = (long) (desiredInterval * LOCATION_TRACKINT_GEOFENCE_EXPIRATION_DURATION_FACTOR);
                            }

                            // Can return null when no fix is available; then nothing is registered
                            // and no alarm is set, since the steps below need a geofence.
                            Location recentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            if (recentLocation != null) {
                                // expirationDuration is in seconds up to here and is converted to
                                // milliseconds for the geofence, e.g. 1276 s becomes 1276000 ms.
                                localBackgroundTrackingGeofence = new BackgroundTrackingGeofence(
                                        new GeoPoint(recentLocation),
                                        sanitizedRadius,
                                        System.currentTimeMillis(),
                                        expirationDuration * 1000
                                );
                                Logger.i("GeofenceManager.addLocationTrackingGeofence", "Creating new Geofence for recentLocation=(" + recentLocation.getLatitude() + "," + recentLocation.getLongitude() + "), sanitizedRadius=" + sanitizedRadius + ", desiredInterval=" + desiredInterval + ", expirationDuration=" + expirationDuration);
                                // Tracks the fix only if it is newer than the last tracked
                                // location event, so the same cached fix seen on repeated runs is
                                // not recorded twice.
                                if (recentLocation.getTime() > preferenceHelper.getTimeOfLastLocationEvent()) {
                                    Logger.i("GeofenceManager.addLocationTrackingGeofence", "Storing event: location = " + recentLocation);
                                    TrackingHelper.trackLocation(recentLocation);
                                    preferenceHelper.setLocationEventTracked(System.currentTimeMillis(), recentLocation.getTime());
                                }
                            } else {
                                Logger.i("GeofenceManager.addLocationTrackingGeofence", "Couldn't create BackgroundTrackingGeofence, no location!");
                            }
                        }
                        if (localBackgroundTrackingGeofence != null) {
                            // For a restored geofence this shrinks with the time since it was
                            // created, so the re-registered fence still expires at its original
                            // moment.
                            long remainingExpirationDuration = localBackgroundTrackingGeofence.getRemaingExpirationDuration();
                            if (remainingExpirationDuration > 0) {
                                // The fixed request id means each registration reuses one id,
                                // which the Geofencing API treats as replacing the previous
                                // tracking fence rather than adding another.
                                Geofence geofence = (new Geofence.Builder())
                                        .setRequestId(getLocationTrackingGeofenceRequestId())
                                        .setCircularRegion(
                                                localBackgroundTrackingGeofence.getCenter().getLatitude(),
                                                localBackgroundTrackingGeofence.getCenter().getLongitude(),
                                                localBackgroundTrackingGeofence.getRadius())
                                        .setExpirationDuration(remainingExpirationDuration)
                                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                                        .build();
                                // INITIAL_TRIGGER_EXIT makes the fence fire at once if the device
                                // is already outside the circle when it is added.
                                LocationServices.GeofencingApi.addGeofences(googleApiClient, (new GeofencingRequest.Builder())
                                                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
                                                .addGeofence(geofence)
                                                .build(),
                                        locationTrackingGeofencePendingIntent)
                                        .setResultCallback(GeofenceManager.this);
                                Logger.v("GeofenceManager.addLocationTrackingGeofence", "{center: {lat: " + localBackgroundTrackingGeofence.getCenter().getLatitude() + ", lng: " + localBackgroundTrackingGeofence.getCenter().getLongitude() + "}, radius: " + localBackgroundTrackingGeofence.getRadius() + "}");
                                // Saved so a later addLocationTrackingGeofence() call can restore
                                // this fence with its original creation time.
                                preferenceHelper.setLastBackgroundTrackingGeofence(localBackgroundTrackingGeofence);
                            }
                            Logger.i("GeofenceManager.addLocationTrackingGeofence", "Adding expiry alarm to fire at " + new Date(System.currentTimeMillis() + localBackgroundTrackingGeofence.getRemaingExpirationDuration()));
                            // The alarm is reset even when no time remains and no fence was
                            // registered; a trigger time already in the past makes AlarmManager
                            // deliver the timeout intent at once.
                            alarmManager.cancel(locationTrackingGeofenceExpiredPendingIntent);
                            // The remaining milliseconds are added to
                            // SystemClock.elapsedRealtime() rather than wall time, and the wakeup
                            // type lets the alarm fire while the device sleeps.
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + localBackgroundTrackingGeofence.getRemaingExpirationDuration(), locationTrackingGeofenceExpiredPendingIntent);
                        }
                    } catch (SecurityException e) {
                        // location permission missing, nothing is added
                    }
                }
            }
        });
    }


    /**
     * The status of both addGeofences calls arrives here and is not inspected.
     */
    @Override
    public void onResult(@NonNull final Status result) {
    }


    /**
     * A map id's decimal string; it must never equal the tracking id "location_tracking", or one
     * registration would replace the other.
     */
    public static String getDiscoverGeofenceRequestId(int mapId) {
        return String.valueOf(mapId);
    }

    public static String getLocationTrackingGeofenceRequestId() {
        return "location_tracking";
    }

    /**
     * Calculates the desired interval a user moving with a certain speed should be asked for a new location in order
     * to track her correctly.
     *
     * @param speed the users speed in m/s
     * @return the interval in seconds
     */
    public static long getDesiredIntervalForSpeed(final float speed) {
        // Slope of a straight line from (SPEED_MIN, 600 s) to (SPEED_MAX, 5400 s): 4800 /
        // 184.85185 ≈ 25.97 seconds per m/s.
        float factor = (LOCATION_TRACKING_GEOFENCE_DESIRED_INTERVAL_MAX - LOCATION_TRACKING_GEOFENCE_DESIRED_INTERVAL_MIN) / (float) (LOCATION_TRACKING_GEOFENCE_SPEED_MAX - LOCATION_TRACKING_GEOFENCE_SPEED_MIN);
        // Speed is not clamped, so speeds below the minimum fall under 600 s. Example: 10 m/s
        // gives 600 + 25.97 × 9.667 ≈ 851.01, truncated to 851 s.
        return (long) (LOCATION_TRACKING_GEOFENCE_DESIRED_INTERVAL_MIN + factor * (speed - LOCATION_TRACKING_GEOFENCE_SPEED_MIN));
    }

    /**
     * Calculates the distance at which a user moving with a certain speed leaves a geofence with the desired radius
     * if the geofence is around the last known location.
     *
     * @param speed the users speed in m/s
     * @return the needed radius in meters.
     */
    public static float getTrackingGeofenceRadiusForSpeed(final float speed) {
        // Multiplies the speed by the whole-second interval, so 10 m/s gives 10 × 851 = 8510 m;
        // speed 0 gives 0, which the caller raises to the 200 m minimum.
        return speed * getDesiredIntervalForSpeed(speed);
    }
}
