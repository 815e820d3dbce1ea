package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's log-in screen (the real one asks Facebook's servers): it ends at
 * once, with the access token that a test's own call granted for the next log-in, and cancelled
 * otherwise.
 */
public class FacebookActivity extends Activity {

	public static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";

	private static String nextToken;

	/** Lets the next log-in succeed with this token; for tests only. */
	public static synchronized void grantNextLogin(String token) {
		nextToken = token;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token;
		synchronized (FacebookActivity.class) {
			token = nextToken;
			nextToken = null;
		}
		if (token != null) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCESS_TOKEN, token));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
