package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (not served): takes the log lines, exceptions, keys and user id
 * it is given and sends them nowhere.
 */
public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void log(String message) {
	}

	public void recordException(Throwable throwable) {
	}

	public void setCustomKey(String key, int value) {
	}

	public void setCustomKey(String key, String value) {
	}

	public void setUserId(String id) {
	}
}
