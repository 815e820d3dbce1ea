package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging (not served): the device's push token, made once per
 * process; no message ever arrives.
 */
public class FirebaseMessaging {

	private static final FirebaseMessaging instance = new FirebaseMessaging();

	/**
	 * Firebase keeps its token across launches until refreshed.
	 */
	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.forResult(token);
	}
}
