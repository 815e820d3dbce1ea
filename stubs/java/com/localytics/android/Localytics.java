package com.localytics.android;

/**
 * Stand-in for the Localytics analytics SDK (not served): the screens it is told of go nowhere.
 */
public class Localytics {

	public static void tagScreen(String screen) {
	}
}
