package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics SDK v2's GoogleAnalytics singleton, which held the SDK's global
 * state and its trackers. It has one default tracker, which keeps its hits in memory (see Tracker).
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Tracker mDefaultTracker = new Tracker(this);
    private volatile boolean mDebug;

    private GoogleAnalytics() {
    }

    /**
     * The context is ignored here, unlike in the SDK.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** With debug on, every hit is also written to the log. */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    boolean isDebug() {
        return mDebug;
    }

    public Tracker getDefaultTracker() {
        return mDefaultTracker;
    }
}
