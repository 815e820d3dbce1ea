/*
 * Turns each event into a Firebase Analytics log call whose parameters are only the string
 * attributes; the lifetime value and the typed attributes are not sent.
 */
package com.elbedor.android.lib.common.tracking;

import android.os.Bundle;

import java.util.Map;

/** Logs the events to Firebase Analytics, with their attributes as strings. */
public class FirebaseEventSink implements EventSink {

	@Override
	public void trackEvent(String eventName, long ltv, Map<String, Object> attributes, Map<String, String> stringAttributes) {
		Bundle params = new Bundle();
		for (Map.Entry<String, String> attribute : stringAttributes.entrySet()) {
			params.putString(attribute.getKey(), attribute.getValue());
		}
		TrackingManager.FirebaseHelper.logEvent(eventName, params);
	}
}
