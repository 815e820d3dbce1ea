package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics): a tracker that logs the hits it is
 * sent instead of sending them. Each hit is the tracker's own values ({@link #set}, the screen
 * name) overlaid with the hit's parameters.
 */
public class Tracker {
	private final Map<String, String> params = new HashMap<String, String>();

	/** Sets a value that goes with every later hit; a null value removes it. */
	public synchronized void set(String key, String value) {
		if(key == null) return;
		if(value == null) params.remove(key);
		else params.put(key, value);
	}

	/** Sets the screen name ("&cd") that goes with every later hit. */
	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	/** Logs a hit, e.g. one made by a {@link HitBuilders} builder. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(params);
		if(hit != null) sent.putAll(hit);
		Log.d("GAV4", "hit: " + sent);
	}
}
