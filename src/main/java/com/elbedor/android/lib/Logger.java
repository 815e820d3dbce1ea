package com.elbedor.android.lib;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The app's logging: wraps android.util.Log under one tag. Verbose and debug lines are dropped in a
 * release build. The track calls send analytics hits through Google Analytics' EasyTracker, which
 * drops them unless the user agreed to tracking.
 */
public final class Logger {

	private static final String TAG = "CityMaps";

	/** Set by LaunchActivity when the app is signed with the release key. */
	public static boolean isReleaseBuild = false;

	private Logger() {
	}

	private static String join(String where, String msg) {
		return where == null ? String.valueOf(msg) : where + ": " + msg;
	}

	public static void v(String msg) {
		v(null, msg);
	}

	public static void v(String where, String msg) {
		if (!isReleaseBuild) {
			Log.v(TAG, join(where, msg));
		}
	}

	public static void d(String msg) {
		d(null, msg);
	}

	public static void d(String where, String msg) {
		if (!isReleaseBuild) {
			Log.d(TAG, join(where, msg));
		}
	}

	public static void d(String where, Throwable t) {
		if (!isReleaseBuild) {
			Log.d(TAG, String.valueOf(where), t);
		}
	}

	public static void i(String msg) {
		i(null, msg);
	}

	public static void i(String where, String msg) {
		Log.i(TAG, join(where, msg));
	}

	public static void w(String msg) {
		w(null, msg);
	}

	public static void w(String where, String msg) {
		Log.w(TAG, join(where, msg));
	}

	public static void w(String where, Throwable t) {
		Log.w(TAG, String.valueOf(where), t);
	}

	public static void w(String where, String msg, Throwable t) {
		Log.w(TAG, join(where, msg), t);
	}

	public static void e(String msg) {
		e(null, msg);
	}

	public static void e(String where, String msg) {
		Log.e(TAG, join(where, msg));
	}

	public static void e(String where, Throwable t) {
		Log.e(TAG, String.valueOf(where), t);
	}

	public static void e(String where, String msg, Throwable t) {
		Log.e(TAG, join(where, msg), t);
	}

	public static void log(String where, String msg) {
		d(where, msg);
	}

	/** An analytics event: category, action, label and a value. */
	public static void track(String category, String action, String label, long value) {
		d("track", category + "/" + action + "/" + label + "/" + value);
		EasyTracker.getTracker().sendEvent(category, action, label, value);
	}

	public static void trackPage(String page) {
		d("trackPage", page);
		EasyTracker.getTracker().sendView(page);
	}

	public static void trackFragmentStart(Fragment fragment) {
		trackPage(fragment.getClass().getName());
	}

	/** A purchase, sent as an event of the product with the transaction as its label and the price in micros. */
	public static void trackPurchase(String transactionId, long microPrice, String sku, String name) {
		d("trackPurchase", transactionId + "/" + sku + "/" + name + "/" + microPrice);
		EasyTracker.getTracker().sendEvent("purchase", sku, transactionId, microPrice);
	}
}
