package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (not served): keeps the screens and events it is told
 * of in memory, none while the user has opted out; nothing is sent anywhere. Integrated with the
 * application, it opens a session when the first of the app's activities comes to the front and
 * tells its listener.
 */
public class Localytics {

	private static final List<String> screens = new ArrayList<>();
	private static final List<String> events = new ArrayList<>();
	private static final Map<Integer, String> customDimensions = new HashMap<>();
	private static String customerId;
	private static Location location;
	private static boolean optedOut;
	private static AnalyticsListener listener;
	private static boolean sessionOpen;
	private static boolean hadSession;

	public static synchronized void setAnalyticsListener(AnalyticsListener analyticsListener) {
		listener = analyticsListener;
	}

	public static void autoIntegrate(Application application) {
		sessionOpen = false;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				openSession();
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	private static void openSession() {
		AnalyticsListener l;
		boolean first;
		synchronized (Localytics.class) {
			if (sessionOpen) {
				return;
			}
			sessionOpen = true;
			first = !hadSession;
			hadSession = true;
			l = listener;
		}
		if (l != null) {
			l.localyticsSessionWillOpen(first, false, false);
			l.localyticsSessionDidOpen(first, false, false);
		}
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
		tagEvent(event, attributes, 0);
	}

	public static void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
		AnalyticsListener l;
		synchronized (Localytics.class) {
			if (optedOut) {
				return;
			}
			events.add(event);
			l = listener;
		}
		if (l != null) {
			l.localyticsDidTagEvent(event, attributes, customerValueIncrease);
		}
	}

	public static synchronized void setCustomDimension(int dimension, String value) {
		customDimensions.put(dimension, value);
	}

	public static synchronized void setCustomerId(String id) {
		customerId = id;
	}

	public static synchronized void setLocation(Location newLocation) {
		location = newLocation;
	}

	public static synchronized void setOptedOut(boolean newOptedOut) {
		optedOut = newOptedOut;
	}
}
