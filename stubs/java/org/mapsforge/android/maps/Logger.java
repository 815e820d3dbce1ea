package org.mapsforge.android.maps;

import android.util.Log;

/**
 * Stand-in for the app's mapsforge 0.2 fork: its debug log.
 */
public final class Logger {
	private static final String TAG = "mapsforge";

	private Logger() {
	}

	public static void debug(String message) {
		Log.d(TAG, message);
	}
}
