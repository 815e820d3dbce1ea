/*
 * Writes each event as one row through the app's ContentResolver: its name, the current time in
 * milliseconds, and the string attributes as a single JSON object. The lifetime value and the
 * typed attributes are not stored.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.google.gson.Gson;

import java.util.Map;

/** Stores the events in the events store, from where the hub's event upload sends them. */
public class HubEventSink implements EventSink {

	private final ContentResolver resolver;

	public HubEventSink(CityMaps2GoApplication app) {
		resolver = app.getContentResolver();
	}

	@Override
	public void trackEvent(String eventName, long ltv, Map<String, Object> attributes, Map<String, String> stringAttributes) {
		ContentValues values = new ContentValues();
		values.put("name", eventName);
		// The time is taken when the row is inserted; the caller does not pass it in.
		values.put("time", System.currentTimeMillis());
		values.put("attributes", new Gson().toJson(stringAttributes));
		resolver.insert(EventsContract.Events.getContentUri(), values);
	}
}
