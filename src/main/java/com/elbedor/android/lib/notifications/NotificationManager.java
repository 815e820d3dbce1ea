/*
 * Wraps the platform notification service in a lazily created singleton that keeps the application
 * context. On Android O and later, creating the instance registers a channel for each
 * NotificationChannelSpec, leaving out internal-only specs in release builds. build() applies the
 * same rule by swapping an internal-only spec for DEFAULT, so its builders only name channels
 * registered for that build type. notify and cancel do nothing when the service is missing or
 * notification permission is not granted.
 */
package com.elbedor.android.lib.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.RuntimePermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class to encapsulate API differences around notifications.
 */
@SuppressWarnings("UnusedDeclaration")
@SuppressLint("NewApi")
public class NotificationManager {

    private static NotificationManager instance;

	/**
	 * The context of the first call creates the instance; contexts passed on later calls are
	 * ignored.
	 */
	public static NotificationManager getInstance(final Context context) {
		if (instance == null) {
			instance = new NotificationManager(context);
		}
		return instance;
	}

	private final android.app.NotificationManager notificationManager;
    private Context context;

    private NotificationManager(Context context) {
        // Keeping the application context stops the singleton from holding on to a shorter-lived
        // context such as an activity.
        this.context = context.getApplicationContext();
        notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the system service may be unavailable
        if (notificationManager == null) {
            // Returning early skips channel setup; notify and cancel then see the null service and
            // do nothing.
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only a build type of exactly "release" hides internal-only channels; any other value
            // registers all six specs.
            boolean isRelease = "release".equals(ElbedorBuildConfig.getBuildType());

            List<NotificationChannel> channelList = new ArrayList<>();
            for (NotificationChannelSpec spec : NotificationChannelSpec.values()) {
                if (spec.internalOnly && isRelease) {
                    continue;
                }
                // Id, name and description are string resources resolved here, so the channel id
                // is the resolved text of spec.id, the same text build() and getById look up.
                NotificationChannel channel = new NotificationChannel(context.getString(spec.id), context.getString(spec.name), spec.importance.getImportance());
                channel.setDescription(context.getString(spec.description));
                channelList.add(channel);
            }
            // Registers all channels in one call; on the platform, recreating an existing channel
            // id keeps the settings the user already changed.
            notificationManager.createNotificationChannels(channelList);
        }
    }

	public void notify(int id, Notification notification) {
		// Permission is checked on every call, so a permission revoked after startup silently
		// drops the notification.
		if (notificationManager != null && RuntimePermissionHelper.notificationPermissionGranted(context)) {
            notificationManager.notify(id, notification);
        }
	}

	public void cancel(int id) {
		// Cancelling is gated by the same service and permission checks as notify.
		if (notificationManager != null && RuntimePermissionHelper.notificationPermissionGranted(context)) {
            notificationManager.cancel(id);
        }
	}

	/**
	 * Start building a new Notification object.
	 */
	public static android.app.Notification.Builder build(final Context context, NotificationChannelSpec spec) {
		// Before Android O builders take no channel, so the spec is not used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean isRelease = "release".equals(ElbedorBuildConfig.getBuildType());
            if (spec.internalOnly && isRelease) {
                spec = NotificationChannelSpec.DEFAULT;
            }

            return new android.app.Notification.Builder(context, context
                    .getString(spec.id));
        }

		return new android.app.Notification.Builder(context);
	}

    /**
     * Each constant holds string resource ids for the channel id, name and description, a flag
     * marking channels hidden in release builds, and an importance level.
     */
    public static enum NotificationChannelSpec {
        DEBUG_HUBSYNC(R.string.notification_channel_debug_hubsync, true, R.string.notification_channel_debug_hubsync_name, R.string.notification_channel_debug_hubsync_description, NotificationChannelImportance.IMPORTANCE_LOW),
        DEBUG_EVENTSYNC(R.string.notification_channel_debug_eventsync, true, R.string.notification_channel_debug_eventsync_name, R.string.notification_channel_debug_eventsync_description, NotificationChannelImportance.IMPORTANCE_LOW),
        DEBUG_LOCATION(R.string.notification_channel_debug_location, true, R.string.notification_channel_debug_location_name, R.string.notification_channel_debug_location_description, NotificationChannelImportance.IMPORTANCE_LOW),
        MAPS(R.string.notification_channel_maps, false, R.string.notification_channel_maps_name, R.string.notification_channel_maps_description, NotificationChannelImportance.IMPORTANCE_LOW),
        PROMOTIONS(R.string.notification_channel_promotions, false, R.string.notification_channel_promotions_name, R.string.notification_channel_promotions_description, NotificationChannelImportance.IMPORTANCE_DEFAULT),
        DEFAULT(R.string.notification_channel_default, false, R.string.notification_channel_default_name, R.string.notification_channel_default_description, NotificationChannelImportance.IMPORTANCE_HIGH);

        private int id;
        private boolean internalOnly;
        private int name;
        private int description;
        private NotificationChannelImportance importance;

        NotificationChannelSpec(int id, boolean internalOnly, int name, int description, NotificationChannelImportance importance) {
            this.id = id;
            this.internalOnly = internalOnly;
            this.name = name;
            this.description = description;
            this.importance = importance;
        }

        /**
         * Resolves every spec's id through the given resources and compares it to idStr, returning
         * the first match, or null when none matches, including for a null idStr.
         */
        public static NotificationChannelSpec getById(Resources resources, String idStr) {
            for (NotificationChannelSpec spec : values()) {
                if (resources.getString(spec.id).equals(idStr)) {
                    return spec;
                }
            }
            return null;
        }
    }

    private static enum NotificationChannelImportance {
        IMPORTANCE_NONE, IMPORTANCE_MIN, IMPORTANCE_LOW, IMPORTANCE_DEFAULT, IMPORTANCE_HIGH, IMPORTANCE_MAX;

        public int getImportance() {
            // Translates each constant to the platform importance constant of the same name, e.g.
            // IMPORTANCE_LOW for MAPS and the three debug channels.
            switch (this) {
                case IMPORTANCE_NONE:
                    return android.app.NotificationManager.IMPORTANCE_NONE;
                case IMPORTANCE_MIN:
                    return android.app.NotificationManager.IMPORTANCE_MIN;
                case IMPORTANCE_LOW:
                    return android.app.NotificationManager.IMPORTANCE_LOW;
                case IMPORTANCE_DEFAULT:
                    return android.app.NotificationManager.IMPORTANCE_DEFAULT;
                case IMPORTANCE_HIGH:
                    return android.app.NotificationManager.IMPORTANCE_HIGH;
                case IMPORTANCE_MAX:
                    return android.app.NotificationManager.IMPORTANCE_MAX;
            }
            // Unreachable while every constant is handled above.
            return android.app.NotificationManager.IMPORTANCE_DEFAULT;
        }
    }
}
