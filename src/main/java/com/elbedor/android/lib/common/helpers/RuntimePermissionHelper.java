package com.elbedor.android.lib.common.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

/**
 * Static checks and requests of the runtime permissions the app needs: location (the map's own
 * position, geofences) and, from Android 13 on, posting notifications.
 */
public final class RuntimePermissionHelper {

	/**
	 * These codes tell the answers apart in onRequestPermissionsResult. They must differ from the
	 * activity's other request codes.
	 */
	private static final int REQUEST_CODE_LOCATION = 4101;
	private static final int REQUEST_CODE_NOTIFICATION = 4102;

	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private RuntimePermissionHelper() {
	}

	/** True when precise or approximate location may be read. */
	public static boolean anyLocationPermissionGranted(Context context) {
		// Either one is enough, so approximate location alone counts as granted.
		return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
				|| isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** True when precise location may be read, which geofencing needs. */
	public static boolean isLocationPermissionEnabled(Context context) {
		return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** True when the app may post notifications; below Android 13 no permission is needed. */
	public static boolean notificationPermissionGranted(Context context) {
		// POST_NOTIFICATIONS is only a runtime permission from API 33 on. Below that it counts as
		// granted, so no request is ever made there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		return isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
	}

	/**
	 * Returns true when a location permission is already granted. Otherwise asks for it (after
	 * an explanation when the system advises one) and returns false; the answer goes to the
	 * activity's onRequestPermissionsResult.
	 */
	public static boolean requestLocationPermission(Activity activity) {
		// An existing coarse grant returns true without asking for fine location.
		if (anyLocationPermissionGranted(activity)) {
			return true;
		}
		request(activity, LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION, R.string.runtime_permission_location_description);
		return false;
	}

	/**
	 * Asks for the notification permission on Android 13 and later when it is not granted yet
	 * (after an explanation when the system advises one). The caller goes on either way.
	 */
	public static void requestNotificationPermission(Activity activity) {
		if (notificationPermissionGranted(activity)) {
			return;
		}
		request(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION, R.string.runtime_permission_notification_description);
	}

	private static boolean isGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Shows the explanation first when the user has refused before (and not for good), then
	 * hands the request to the system.
	 */
	private static void request(final Activity activity, final String[] permissions, final int requestCode, int descriptionRes) {
		// A finishing or null activity gets neither a dialog nor a request, so
		// onRequestPermissionsResult is never called.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		boolean showRationale = false;
		for (String permission : permissions) {
			// If any one of the permissions advises a rationale, the explanation is shown for the
			// whole group.
			showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		}
		if (!showRationale) {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
			return;
		}
		// Only the first permission is logged.
		Logger.v("RuntimePermissionHelper.request", "explaining before asking for " + permissions[0]);
		new AlertDialog.Builder(activity)
				.setMessage(descriptionRes)
				.setPositiveButton(R.string.ok, (dialog, which) -> ActivityCompat.requestPermissions(activity, permissions, requestCode))
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
