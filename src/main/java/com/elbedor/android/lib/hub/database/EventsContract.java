package com.elbedor.android.lib.hub.database;

import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;

/**
 * The tracking events waiting for the hub's event upload: the tracking part inserts them, the
 * events sync of this authority reads them, sends them and deletes the ones sent.
 */
public final class EventsContract {

	private EventsContract() {
	}

	public static String getContentAuthority() {
		// Built from the app's package name, so it has to match the authority the provider is
		// declared with for that package.
		return CityMaps2GoApplication.get().getAppPackageName() + ".hubevents";
	}

	/** Columns: _id, name, time (ms), attributes (JSON object). */
	public static class Events {
		public static Uri getContentUri() {
			return Uri.parse("content://" + getContentAuthority() + "/events");
		}
	}
}
