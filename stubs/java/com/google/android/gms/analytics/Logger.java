package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics): the SDK's logger type, here only
 * its log level constants.
 */
public interface Logger {

	/** The SDK's log levels, by name. */
	public static class LogLevel {
		public static final int VERBOSE = 0;
		public static final int INFO = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	}
}
