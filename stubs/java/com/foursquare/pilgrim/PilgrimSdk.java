package com.foursquare.pilgrim;

import android.content.Context;

/**
 * Stand-in for Foursquare's Pilgrim SDK (not served): keeps the app's notification handler. No
 * place is detected, so a notification arrives only through a test's own call.
 */
public class PilgrimSdk {

	private static Builder settings;

	public static void with(Builder builder) {
		settings = builder;
	}

	/** Tells the handler that the user is at a place; for tests only. */
	public static void notifyPlace(PilgrimSdkPlaceNotification notification) {
		settings.handler.handlePlaceNotification(settings.context, notification);
	}

	public static class Builder {
		private final Context context;
		private PilgrimNotificationHandler handler;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder notificationHandler(PilgrimNotificationHandler notificationHandler) {
			handler = notificationHandler;
			return this;
		}
	}
}
