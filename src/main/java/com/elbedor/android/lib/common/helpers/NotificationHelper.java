package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * The newer screens' entry to {@link com.elbedor.android.lib.NotificationHelper}: the same error
 * messages, plus a message dialog by resource id and an error dialog to show later.
 */
public class NotificationHelper extends com.elbedor.android.lib.NotificationHelper {

	/**
	 * Shows the message in an OK dialog over an activity; any other context gets the toast that
	 * showError falls back to, since a dialog needs an activity window.
	 */
	public static void showDialog(Context context, int resId) {
		// Only an Activity can host a dialog window. Application or service contexts get the
		// toast.
		if (context instanceof Activity) {
			getErrorDialog(context.getString(resId), (Activity) context).show();
		} else {
			showError(resId, context);
		}
	}

	/** An OK dialog with the message, not shown yet. */
	public static Dialog getErrorDialog(String msg, Activity activity) {
		// The OK button has no listener, so it only dismisses. The caller must call show().
		return new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(android.R.string.ok, null).create();
	}
}
