/*
 * Records the device location as a background tracking event, on a worker thread started by the
 * first start command of each service instance. The task reads the tracking setting and timing
 * values from preferences and gets a fresh location from LocationEngine. It records the location
 * only when tracking is enabled, more than 30 minutes have passed since the last tracked event,
 * and the fix is more than two minutes newer than the last recorded one. Every path ends with
 * stopSelf, and non-release builds post a debug notification naming the outcome.
 */
package com.elbedor.android.lib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.elbedor.android.lib.BuildConfig;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.helpers.TrackingHelper;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.activities.AppLaunchActivity;

public class LocationAlarmService extends Service {

    /**
     * Milliseconds a new fix must be newer than the last recorded fix time before it counts.
     */
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    private Thread workerThread;
    private boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The runnable field is already set when the instance is constructed, so this thread
        // always has a task; there is one thread per service instance.
        workerThread = new Thread(getLastLocationTask);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A Thread can be started only once, so repeated start commands on the same instance are
        // ignored instead of throwing IllegalThreadStateException.
        if(!isRunning) {
            isRunning = true;
            workerThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the new
        // instance builds a fresh thread in onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    private Runnable getLastLocationTask = new Runnable() {

        @Override
        public void run() {
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(LocationAlarmService.this);
            TrackingManager trackingManager = TrackingManager.getInstance();

            if(preferenceHelper == null  ||  trackingManager == null  ||  !preferenceHelper.isUserTrackingEnabled()){
                if(!BuildConfig.BUILD_TYPE.equals("release"))
                    sendDebugLocalNotification(LocationAlarmService.this, "Background Tracking", "Didn't fire event (failed setup or disabled tracking)");

                stopSelf();
                return;
            }

            long now = System.currentTimeMillis();
            // Wall-clock gate. With the last event tracked at 1,000,000 ms and now at 2,500,000
            // ms, the gap is 1,500,000, which does not exceed 1,800,000, so nothing is tracked.
            if(now - preferenceHelper.getTimeWhenLastLocationEventWasTracked() <= 1000 * 60 * 30){
                if(!BuildConfig.BUILD_TYPE.equals("release"))
                    sendDebugLocalNotification(LocationAlarmService.this, "Background Tracking", "Didn't fire event (too early)");

                stopSelf();
                return;
            }

            LocationEngine locationEngine = LocationEngine.getInstance(LocationAlarmService.this);
            if(locationEngine == null){
                if(!BuildConfig.BUILD_TYPE.equals("release"))
                    sendDebugLocalNotification(LocationAlarmService.this, "Background Tracking", "Didn't fire event (no location engine)");

                stopSelf();
                return;
            }

            Location loc = locationEngine.refreshLastLocation(true);
            if(loc == null){
                if(!BuildConfig.BUILD_TYPE.equals("release"))
                    sendDebugLocalNotification(LocationAlarmService.this, "Background Tracking", "Didn't fire event (no location)");

                stopSelf();
                return;
            }


            // Compares fix times, not wall-clock time: after a recorded fix time T, only a fix
            // timed after T + 120000 ms counts, so the same cached location is not tracked twice.
            if(loc.getTime() <= preferenceHelper.getTimeOfLastLocationEvent() + TWO_MINUTES) {
                if(!BuildConfig.BUILD_TYPE.equals("release"))
                    sendDebugLocalNotification(LocationAlarmService.this, "Background Tracking", "Didn't fire event (location not newer)");

                stopSelf();
                return;
            }

            Logger.i("LocationAlarmService.getLastLocationTask.run", "Storing event: location = " + loc);
            TrackingHelper.trackLocation(loc);

            // Stores both the wall-clock time used by the 30-minute gate and the fix time used by
            // the two-minute gate.
            preferenceHelper.setLocationEventTracked(now, loc.getTime());

            if(!BuildConfig.BUILD_TYPE.equals("release"))
                sendDebugLocalNotification(LocationAlarmService.this, "Background Tracking", "Fired event");

            // The success path stops the service as well.
            stopSelf();
        }


        // Uses the same numbering as the other debug notifications: 0x00030000 plus the low 16
        // bits of the shared preference counter, which is then incremented.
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
            mNotificationManager.notify(0x00030000 + (notificationId & 0xFFFF), n);
            preferenceHelper.setDebugLastBackgroundTrackingNotifiactionId(notificationId + 1);
        }
    };

}
