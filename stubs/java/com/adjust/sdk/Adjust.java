package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK 3 (not served): keeps the listener of its tracking server's answers.
 * Nothing is sent anywhere, so an answer arrives only through a test's own call.
 */
public class Adjust {

	private static OnFinishedListener listener;

	public static void setOnFinishedListener(OnFinishedListener onFinishedListener) {
		listener = onFinishedListener;
	}

	/** Hands the listener an answer of the tracking server; for tests only. */
	public static void deliverResponse(ResponseData responseData) {
		listener.onFinishedTracking(responseData);
	}
}
