package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics): the per-process analytics
 * instance that hands out trackers. Nothing is sent over the network.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	/** @return the one instance of this process */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if(instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/** @return a new tracker for the property {@code trackingId} (e.g. "UA-XXXX-Y") */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
