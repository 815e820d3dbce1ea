package com.localytics.android;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (not served): keeps the screens it is told of in memory,
 * none while the user has opted out; nothing is sent anywhere.
 */
public class Localytics {

	private static final List<String> screens = new ArrayList<>();
	private static boolean optedOut;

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
