/*
 * Receives beacon-detector callbacks for errors, region entries and region exits, and logs each
 * one through Logger. Each callback can also post a local notification through
 * sendDebugLocalNotification, gated on a local string compared with "release". As written, that
 * string is always "release", so only the log line runs. When a notification is sent, tapping it
 * opens AppLaunchActivity, and its id comes from a per-instance counter.
 */
package com.elbedor.android.lib.common.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.beaconsinspace.android.beacon.detector.BISDetectorDelegate;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.AppLaunchActivity;

public class BeaconsInSpaceListener implements BISDetectorDelegate {

    /**
     * The counter feeds notification ids so successive notifications get distinct ids instead of
     * replacing one another.
     */
    private int localNotificationCounter = 0;

    @Override
    public void onBISError(int errorCode, String errorMessage) {
        Logger.d("BeaconsInSpaceListener.onBISError", "errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'");
        // Because this value is fixed to "release", the condition below is false; the same pattern
        // repeats in the other two callbacks.
        String debug = "release";
        if (!"release".equals(debug)) {
            sendDebugLocalNotification("BeaconsInSpaceListener.onBISError", "errorCode=" + errorCode + ", errorMessage='" + errorMessage + "'");
        }
    }

    @Override
    public void didEnterBISRegion(String beaconId) {
        Logger.d("BeaconsInSpaceListener.didEnterBISRegion", "beaconId=" + beaconId);
        String debug = "release";
        if (!"release".equals(debug)) {
            sendDebugLocalNotification("BeaconsInSpaceListener.didEnterBISRegion", "beaconId=" + beaconId);
        }
    }

    @Override
    public void didExitBISRegion(String beaconId) {
        Logger.d("BeaconsInSpaceListener.didExitBISRegion", "beaconId=" + beaconId);
        String debug = "release";
        if (!"release".equals(debug)) {
            sendDebugLocalNotification("BeaconsInSpaceListener.didExitBISRegion", "beaconId=" + beaconId);
        }
    }

    private void sendDebugLocalNotification(String title, String text) {
        Notification notification = null;
        CityMaps2GoApplication application = CityMaps2GoApplication.get();

        Intent intent = new Intent(application, AppLaunchActivity.class);
        intent.putExtra("app_launch_trigger", "normal");
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, whose extras are refreshed on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(application);
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setAutoCancel(true)
                .build();
        // Notification.Builder.build() exists only from API 16 (Jelly Bean); older devices use the
        // deprecated getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The mask keeps the low 16 bits, so ids stay within 0x20000..0x2FFFF. On the 65537th
        // call, 0x10000 & 0xffff = 0 gives 0x20000 again, which replaces any notification still
        // shown under that id.
        int rqNum = 0x20000 + (localNotificationCounter++ & 0xffff);
        notificationManager.notify(rqNum, notification);
    }
}
