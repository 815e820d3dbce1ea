package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics SDK v2's Tracker, which sent hits to Google Analytics. Here a hit
 * is only kept in memory, in the order sent, for a test to read with {@link #getSentHits()};
 * nothing leaves the device. A hit is written as its type and fields joined by '|', e.g.
 * "event|button|clicked|Buy.Store|0", "view|/Home", "exception|message|false". The tracker that
 * EasyTracker hands out before it has a context drops its hits, as the SDK's no-op tracker did.
 */
public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final List<String> mHits = new ArrayList<String>();

    /** A tracker of the given GoogleAnalytics; with null, one that drops every hit. */
    Tracker(GoogleAnalytics analytics) {
        mAnalytics = analytics;
    }

    public void sendView(String appScreen) {
        send("view", appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event", category, action, label, String.valueOf(value));
    }

    public void sendException(String description, boolean fatal) {
        send("exception", description, String.valueOf(fatal));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<String> getSentHits() {
        return new ArrayList<String>(mHits);
    }

    private synchronized void send(String type, String... fields) {
        if (mAnalytics == null) {
            return;
        }
        StringBuilder hit = new StringBuilder(type);
        for (String field : fields) {
            hit.append('|').append(field);
        }
        mHits.add(hit.toString());
        if (mAnalytics.isDebug()) {
            Log.d("GAV2", "hit: " + hit);
        }
    }
}
