/*
 * Calls Activity.invalidateOptionsMenu directly; MenuCompat2 reaches it only on Honeycomb or
 * later.
 */
package com.elbedor.android.support;

import android.app.Activity;

public class MenuCompat2Honeycomb {
	public static void invalidateOptionsMenu(Activity activity) {
		activity.invalidateOptionsMenu();
	}
}
