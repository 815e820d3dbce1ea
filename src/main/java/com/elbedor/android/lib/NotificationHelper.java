package com.elbedor.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Shows errors to the user: a dialog over an activity, a toast from any other context.
 */
public class NotificationHelper {

	public static void showError(int resId, Context context) {
		showError(context.getString(resId), context);
	}

	/** A null message shows the generic error. */
	public static void showError(String msg, Context context) {
		String text = msg != null ? msg : context.getString(R.string.common_error_occured);
		if (context instanceof Activity) {
			new AlertDialog.Builder(context).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
		} else {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}

	/** The dialog's OK ends the activity. */
	public static void showErrorAndFinish(String msg, final Activity activity) {
		new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				}).show();
	}
}
