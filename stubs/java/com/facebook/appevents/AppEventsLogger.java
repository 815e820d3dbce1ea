package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's app events (the SDK needs its servers to start): keeps the events
 * it is given in memory; nothing is sent anywhere.
 */
public class AppEventsLogger {

	private static final List<String> eventNames = new ArrayList<>();
	private static final List<Bundle> eventParams = new ArrayList<>();

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, Bundle parameters) {
		synchronized (eventNames) {
			eventNames.add(eventName);
			eventParams.add(parameters);
		}
	}

	/** The parameters of the last event of that name, null when there is none. */
	public static Bundle getLastEvent(String eventName) {
		synchronized (eventNames) {
			int i = eventNames.lastIndexOf(eventName);
			return i < 0 ? null : eventParams.get(i);
		}
	}
}
