package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics (not served): keeps the events, user properties and user id it is
 * given in memory, and no events while collection is off; nothing is sent anywhere.
 */
public class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	private final List<String> eventNames = new ArrayList<>();
	private final List<Bundle> eventParams = new ArrayList<>();
	private final Map<String, String> userProperties = new HashMap<>();
	private String userId;
	private boolean collectionEnabled = true;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public synchronized void logEvent(String name, Bundle params) {
		if (collectionEnabled) {
			eventNames.add(name);
			eventParams.add(params);
		}
	}

	/** The parameters of the last event of that name, null when there is none. */
	public synchronized Bundle getLastEvent(String name) {
		int i = eventNames.lastIndexOf(name);
		return i < 0 ? null : eventParams.get(i);
	}

	public synchronized void setUserProperty(String name, String value) {
		userProperties.put(name, value);
	}

	public synchronized void setUserId(String id) {
		userId = id;
	}

	public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}
}
