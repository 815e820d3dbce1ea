package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not served): keeps the events it is given in memory, none while
 * collection is off; nothing is sent anywhere.
 */
public class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	private final List<String> eventNames = new ArrayList<>();
	private final List<Bundle> eventParams = new ArrayList<>();
	/**
	 * Resets to enabled in each process, while Firebase keeps this setting across launches.
	 */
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

	public void setUserProperty(String name, String value) {
	}

	public void setUserId(String id) {
	}

	public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}
}
