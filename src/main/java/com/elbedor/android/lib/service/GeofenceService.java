/*
 * Reacts to geofence intents one at a time on the IntentService worker thread, dispatching on the
 * action string. Discover dwell events pick the first triggering geofence that is not yet in the
 * comma-separated visited ids kept in preferences, record it, and pass its map id to
 * handleGeofence. handleGeofence checks the current location against the fence and tells the hub
 * the user is there; on success it posts a notification, on failure it stores the map id as
 * delayed. Exits and timeouts of the tracking fence re-arm it through GeofenceManager, using a
 * speed measured from the previous fence or 0. Non-release builds post debug notifications along
 * the way.
 */
package com.elbedor.android.lib.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.elbedor.android.lib.BuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.helpers.UnitHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.geofence.BackgroundTrackingGeofence;
import com.elbedor.android.lib.geofence.GeofenceManager;
import com.elbedor.android.lib.geofence.ElbedorGeofence;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.IAmOnLocationRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.poi.GeoPoint;
import com.elbedor.android.lib.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeofenceService extends IntentService {

    public final static String ACTION_DISCOVER_GEOFENCE = "geofence";
    public final static String ACTION_DISCOVER_GEOFENCE_RETRY = "geofence_retry";

    /**
     * Int extra read by the retry action; an intent without it yields map id 0.
     */
    public final static String EXTRA_GEOFENCE_MAPID = "delayed_geofence_mapid";

    public final static String ACTION_LOCATION_TRACKING_GEOFENCE = "location_tracking_geofence";
    public final static String ACTION_LOCATION_TRACKING_GEOFENCE_TIMEOUT = "location_tracking_geofence_timeout";

    private PreferenceHelper preferenceHelper;

    /**
     * IntentService takes this name for its worker thread.
     */
    public GeofenceService() {
        super("GeofenceService");
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance and shared by onHandleIntent and the hub error
        // callback.
        preferenceHelper = PreferenceHelper.getInstance(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents without an action are ignored, since the switch dispatches on the action string.
        if(intent == null  ||  intent.getAction() == null)
            return;

        switch(intent.getAction()){
            case ACTION_DISCOVER_GEOFENCE:
                // Devices without Discover support drop discover fences before the event is even
                // parsed.
                if(!DeviceHelper.supportsDiscover()){
                    Logger.i("GeofenceService.onHandleIntent", "skipping Geofence because device doesn't support Discover");
                    return;
                }

                GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
                if (geofencingEvent.hasError()) {
                    Logger.e("GeofenceService.onHandleIntent", "Couldn't read GeofencingEvent from Intent: " + geofencingEvent.getErrorCode());
                    return;
                }

                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                // Only dwell transitions count; enter and exit events for discover fences fall
                // through to the break and are ignored.
                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL){
                    // Visited map ids persist as one comma-separated string, e.g. "12,57"; a null
                    // split result starts an empty list.
                    List<String> mapIds = StringHelper.split(preferenceHelper.getBeenGeofencePlaces(), ",");
                    if(mapIds == null)
                        mapIds = new ArrayList<>();

                    for(Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
                        Logger.v("GeofenceService.onHandleIntent", "Triggering Geofence: " + geofence);
                        String mapId = geofence.getRequestId();

                        // At most one new geofence is handled per event. The first unvisited id is
                        // saved before handleGeofence runs and the loop then breaks, so that id
                        // stays marked visited even when handleGeofence skips it. Request ids must
                        // parse as integers, or Integer.valueOf throws.
                        if(!mapIds.contains(mapId)){
                            mapIds.add(mapId);
                            preferenceHelper.setBeenGeofencePlaces(StringHelper.implode(mapIds, ","));
                            handleGeofence(Integer.valueOf(mapId));
                            break;
                        }else{
                            Logger.v("GeofenceService.onHandleIntent", "Skipping Geofence because it's already marked as visited");
                        }
                    }

                }
                break;

            case ACTION_DISCOVER_GEOFENCE_RETRY:
                // Retries go straight to handleGeofence without the visited-list check.
                int mapId = intent.getIntExtra(EXTRA_GEOFENCE_MAPID, 0);
                Logger.v("GeofenceService.onHandleIntent", "Retrying Geofence for mapId="+mapId);
                handleGeofence(mapId);
                break;

            case ACTION_LOCATION_TRACKING_GEOFENCE:
                GeofencingEvent locationTrackingGeofenceEvent = GeofencingEvent.fromIntent(intent);
                if (locationTrackingGeofenceEvent.hasError()) {
                    Logger.e("GeofenceService.onHandleIntent", "Couldn't read GeofencingEvent from Intent: " + locationTrackingGeofenceEvent.getErrorCode());
                    if(!BuildConfig.BUILD_TYPE.equals("release"))
                        sendDebugLocalNotification(this, "Background Tracking", "GeofencingEvent hasError");
                    return;
                }

                Location triggeringLocation = locationTrackingGeofenceEvent.getTriggeringLocation();

                int geofenceExitTransition = locationTrackingGeofenceEvent.getGeofenceTransition();
                // Only exits matter here; any other transition for the tracking fence ends the
                // intent without re-arming.
                if(geofenceExitTransition == Geofence.GEOFENCE_TRANSITION_EXIT){

                    // The speed path needs both the stored fence and a triggering location.
                    // Without either, or when no triggering geofence has the tracking request id,
                    // control falls through to the re-arm with speed 0.
                    BackgroundTrackingGeofence fence = preferenceHelper.getLastBackgroundTrackingGeofence();
                    //Check if the exited geofence was our LocationTrackingGeofence.
                    if(fence != null  &&  triggeringLocation != null) {
                        for (Geofence fenceExpired : locationTrackingGeofenceEvent.getTriggeringGeofences()) {
                            if (GeofenceManager.getLocationTrackingGeofenceRequestId().equals(fenceExpired.getRequestId())) {

                                // Speed is the straight-line distance from the old fence center
                                // divided by the whole seconds since that fence was stored, e.g.
                                // 1200 m after 600 s gives 2 m/s.
                                long secondsInside = (System.currentTimeMillis() - fence.getTime()) / 1000;
                                double distance = fence.getCenter().distanceToMeters(new GeoPoint(triggeringLocation));
                                Logger.v("GeofenceService.onHandleIntent", "left at {lat: " + triggeringLocation.getLatitude() +", lng: " + triggeringLocation.getLongitude() + "}");

                                float newSpeed = (float) (distance / secondsInside);
                                GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
                                geofenceManager.addLocationTrackingGeofence(newSpeed);


                                //TODO remove this, only for debugging
                                if(!BuildConfig.BUILD_TYPE.equals("release")){
                                    // These values only build the debug text and are not passed
                                    // on. The radius is at least 200. The timeout is 24*60*60 =
                                    // 86400 when the interval is below 10*60, else 1.5 times the
                                    // interval, so 800 gives 1200. 2 m/s prints as 7.20 km/h.
                                    float newRadius = Math.max(GeofenceManager.getTrackingGeofenceRadiusForSpeed(newSpeed), 200.0f);
                                    long desiredIntervalNewSpeed = GeofenceManager.getDesiredIntervalForSpeed(newSpeed);

                                    long timeoutNewSpeed = (desiredIntervalNewSpeed < 10*60) ? (24*60*60) : (long) (desiredIntervalNewSpeed * 1.5);
                                    String kmhStr = String.format(Locale.US, "%.2f", (newSpeed * 3.6f));
                                    sendDebugLocalNotification(this, "Background Tracking: Fence Exit", "v="+kmhStr+ "km/h => (r=" + UnitHelper.getFormattedDistance(this, newRadius) + ",t=" + UnitHelper.getFormattedDuration(timeoutNewSpeed) + ")");
                                }

                                // Returning here skips the speed-0 re-arm below.
                                return;
                            }
                        }
                    }else{
                        //TODO remove this, only for debugging
                        if(!BuildConfig.BUILD_TYPE.equals("release")){
                            if(fence == null)
                                sendDebugLocalNotification(this, "Background Tracking: Fence Exit", "no old geofence => default fence (r=" + UnitHelper.getFormattedDistance(this, 200.0) + ",t=" + UnitHelper.getFormattedDuration(86400L) + ")");
                            else
                                sendDebugLocalNotification(this, "Background Tracking: Fence Exit", "no triggering location, => default fence (r=" + UnitHelper.getFormattedDistance(this, 200.0) + ",t=" + UnitHelper.getFormattedDuration(86400L) + ")");
                        }
                    }
                    // Fallback re-arm at speed 0, reached when no measured speed was applied
                    // above.
                    GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
                    geofenceManager.addLocationTrackingGeofence(0f);
                }
                break;

            case ACTION_LOCATION_TRACKING_GEOFENCE_TIMEOUT:
                Logger.v("GeofenceService.onHandleIntent", "Timeout");
                // A timeout re-arms the tracking fence at speed 0, the same as an exit without
                // usable data.
                GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
                geofenceManager.addLocationTrackingGeofence(0f);

                //TODO remove this, only for debugging
                if(!BuildConfig.BUILD_TYPE.equals("release"))
                    sendDebugLocalNotification(this, "Background Tracking: Fence Timeout", "=> default fence (r=" + UnitHelper.getFormattedDistance(this, 200.0) + ",t=" + UnitHelper.getFormattedDuration(86400L) + ")");
                break;


        }

    }



    /**
     * Resolves the map id to its ElbedorGeofence; an id with no geofence is logged and dropped.
     */
    private void handleGeofence(int mapId){
        ElbedorGeofence geofence = ElbedorGeofence.getGeofence(mapId);
        if(geofence == null){
            Logger.v("GeofenceService.handleGeofence", "No Geofence found for mapId=" + mapId);
            return;
        }

        handleGeofence(geofence);
    }


    private void handleGeofence(final ElbedorGeofence geofence){
        if(geofence == null){
            Logger.v("GeofenceService.handleGeofence", "Called with a null Geofence");
            return;
        }

        LocationEngine locationEngine = LocationEngine.getInstance(this);
        if(locationEngine == null){
            Logger.v("GeofenceService.handleGeofence", "Could not get a LocationEngine");
            return;
        }

        //make sure user is inside the geofence
        final Location lastLoc = locationEngine.refreshLastLocation(true);
        // Without a location the distance check is skipped and the hub is told anyway; a location
        // farther from the center than the radius, e.g. 350 m from a 200 m fence, aborts.
        if(lastLoc != null){
            GeoPoint lastLocPoint = new GeoPoint(lastLoc);
            double distance = geofence.getCenter().distanceToMeters(lastLocPoint);
            if(distance > (double) geofence.getRadius()){
                Logger.i("GeofenceService.handleGeofence", "skipping Geofence because user already outside (" + distance + "m > " + geofence.getRadius() + "m). Geofence center = " + geofence.getCenter() + ", last location = " + lastLocPoint);
                return;
            }
        }

        final ElbedorHub hub = ElbedorHub.getInstance();

        Logger.v("GeofenceService.handleGeofence", "Starting IAmOnLocationRequest");

        // The query is asynchronous: handleGeofence returns right after queuing it, and the
        // listeners below run later with the hub's answer.
        hub.query(new IAmOnLocationRequest(geofence.getCenter().getLatitude(), geofence.getCenter().getLongitude(), new Response.Listener<EmptyHubResponse>() {
            @Override
            public void onResponse(EmptyHubResponse response) {
                Logger.v("GeofenceService.handleGeofence", "Got response from hub, requesting Sync and showing local notification");
                hub.requestSync();
                Intent notificationIntent = new Intent(GeofenceService.this, DiscoverActivity.class);
                notificationIntent.putExtra("app_launch_trigger", "geofence");

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this target
                // and refreshes its extras.
                PendingIntent contentIntent = PendingIntent.getActivity(GeofenceService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Notification.Builder builder = NotificationManager.build(GeofenceService.this, NotificationManager.NotificationChannelSpec.DEFAULT);

                builder.setContentTitle(String.format(GeofenceService.this.getString(R.string.geofencing_notification_title), geofence.getName()))
                        .setContentText(GeofenceService.this.getString(R.string.geofencing_notification_description))
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setAutoCancel(true)
                        .build();


                // Builder.build is not available before Jelly Bean, so older versions get the
                // Notification from getNotification.
                Notification n;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    n = builder.build();
                } else {
                    n = builder.getNotification();
                }

                NotificationManager mNotificationManager = NotificationManager.getInstance(GeofenceService.this);
                // With a fixed id, a newer geofence notification replaces the previous one instead
                // of stacking.
                mNotificationManager.notify(0x00010000, n);

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.v("GeofenceService.handleGeofence", "Got error from hub, storing geofence to be executed again when the device is next online.");
                // The failed geofence's map id is kept in preferences so it can be handled again
                // later.
                preferenceHelper.setDelayedGeoFenceMapId(geofence.getMapId());
            }

        }));

    }
    
    
    /**
     * Posts on the debug location channel with ids in their own range: 0x00030000 plus the low 16
     * bits of a counter kept in preferences, so successive calls do not replace each other.
     */
    private void sendDebugLocalNotification(Context context, String title, String text){

        Intent notificationIntent = new Intent(context, AppLaunchActivity.class);
        notificationIntent.putExtra("app_launch_trigger", "normal");

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = NotificationManager.build(context, NotificationManager.NotificationChannelSpec.DEBUG_LOCATION);

        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setAutoCancel(true)
                .build();


        Notification n;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            n = builder.build();
        } else {
            n = builder.getNotification();
        }

        PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);

        int notificationId = preferenceHelper.getDebugLastBackgroundTrackingNotifiactionId();
        
        NotificationManager mNotificationManager = NotificationManager.getInstance(context);
        // The mask wraps the counter every 65536 calls, e.g. counter 65537 gives id 0x00030001;
        // the counter is stored incremented afterwards.
        mNotificationManager.notify(0x00030000 + (notificationId & 0xFFFF), n);
        preferenceHelper.setDebugLastBackgroundTrackingNotifiactionId(notificationId + 1);
    }


}
