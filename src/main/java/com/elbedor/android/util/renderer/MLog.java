package com.elbedor.android.util.renderer;

import android.util.Log;

/**
 * Logging of the map renderer.
 */
public final class MLog {

	/**
	 * All renderer messages share one tag, so one logcat filter shows them all.
	 */
	private static final String TAG = "maprenderer";

	private MLog() {
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
