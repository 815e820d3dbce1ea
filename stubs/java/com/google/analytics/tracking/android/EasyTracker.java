package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for Google Analytics SDK v2's EasyTracker, which set up tracking for the app's
 * activities. Once it has a context, {@link #getTracker()} hands out the GoogleAnalytics default
 * tracker; before that a tracker that drops its hits, as the SDK did.
 */
public class EasyTracker {

    private static EasyTracker sInstance;
    private static final Tracker NO_OP_TRACKER = new Tracker(null);

    private volatile Context mContext;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public static Tracker getTracker() {
        Context context = getInstance().mContext;
        if (context == null) {
            return NO_OP_TRACKER;
        }
        return GoogleAnalytics.getInstance(context).getDefaultTracker();
    }

    public void setContext(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /** An activity came to the front: tracking starts with its context. */
    public void activityStart(Activity activity) {
        setContext(activity);
    }

    /** An activity left the front. The hits are kept in memory, so there is nothing to send. */
    public void activityStop(Activity activity) {
    }
}
