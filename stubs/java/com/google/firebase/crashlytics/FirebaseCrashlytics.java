package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics (not served): keeps the log lines, exceptions, keys and user id
 * it is given in memory; nothing is sent anywhere.
 */
public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private final List<String> log = new ArrayList<>();
	private final List<Throwable> exceptions = new ArrayList<>();
	private final Map<String, Object> keys = new HashMap<>();
	private String userId;

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public synchronized void log(String message) {
		log.add(message);
	}

	public synchronized void recordException(Throwable throwable) {
		exceptions.add(throwable);
	}

	public synchronized void setCustomKey(String key, int value) {
		keys.put(key, value);
	}

	public synchronized void setCustomKey(String key, String value) {
		keys.put(key, value);
	}

	public synchronized void setUserId(String id) {
		userId = id;
	}
}
