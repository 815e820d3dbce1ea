package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics): a tracker that keeps the hits it
 * is sent in memory instead of sending them. Each recorded hit is the tracker's own values
 * ({@link #set}, the screen name, "&tid") overlaid with the hit's parameters.
 */
public class Tracker {
	private final Map<String, String> params = new HashMap<String, String>();
	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		set("&tid", trackingId);
	}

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

	/** Records a hit, e.g. one made by a {@link HitBuilders} builder. */
	public synchronized void send(Map<String, String> hit) {
		Map<String, String> recorded = new HashMap<String, String>(params);
		if(hit != null) recorded.putAll(hit);
		sentHits.add(Collections.unmodifiableMap(recorded));
	}

	/** @return the hits sent so far, oldest first */
	public synchronized List<Map<String, String>> getSentHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sentHits));
	}
}
