package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (not served): keeps the screens it is told of in memory,
 * none while the user has opted out; nothing is sent anywhere. Integrated with the app, it opens a
 * session when the app comes to the front (its first activity started), telling the listener that
 * it opens.
 */
public class Localytics {

	private static final List<String> screens = new ArrayList<>();
	private static boolean optedOut;
	private static AnalyticsListener listener;

	public static void autoIntegrate(Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			private int started;
			private int sessions;

			@Override
			public void onActivityStarted(Activity activity) {
				// Only sessionWillOpen is ever called, with isUpgrade always false. The SDK also
				// reports didOpen, tagged events and willClose.
				if (started++ == 0 && listener != null) {
					listener.localyticsSessionWillOpen(sessions == 0, false, sessions++ > 0);
				}
			}

			@Override
			public void onActivityStopped(Activity activity) {
				started--;
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public static void setAnalyticsListener(AnalyticsListener analyticsListener) {
		listener = analyticsListener;
	}

	public static synchronized void tagScreen(String screen) {
		if (!optedOut) {
			screens.add(screen);
		}
	}

	public static synchronized List<String> getTaggedScreens() {
		return new ArrayList<>(screens);
	}

	public static void tagEvent(String event, Map<String, String> attributes) {
	}

	public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
	}

	public static void setCustomDimension(int dimension, String value) {
	}

	public static void setCustomerId(String id) {
	}

	public static void setLocation(Location newLocation) {
	}

	public static synchronized void setOptedOut(boolean newOptedOut) {
		optedOut = newOptedOut;
	}
}
