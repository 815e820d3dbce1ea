package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Adjust SDK 3 (not served): the receiver of the install campaign's referrer. It keeps the last
 * broadcast it was handed; nothing is sent anywhere.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	private static Intent lastReceived;

	@Override
	public void onReceive(Context context, Intent intent) {
		lastReceived = intent;
	}

	public static Intent getLastReceived() {
		return lastReceived;
	}
}
