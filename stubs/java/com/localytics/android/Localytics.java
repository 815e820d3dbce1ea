package com.localytics.android;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (not served): keeps the screens and events it is told
 * of in memory, none while the user has opted out; nothing is sent anywhere.
 */
public class Localytics {

	private static final List<String> screens = new ArrayList<>();
	private static final List<String> events = new ArrayList<>();
	private static final Map<Integer, String> customDimensions = new HashMap<>();
	private static String customerId;
	private static Location location;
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
		tagEvent(event, attributes, 0);
	}

	public static synchronized void tagEvent(String event, Map<String, String> attributes, long customerValueIncrease) {
		if (!optedOut) {
			events.add(event);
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
