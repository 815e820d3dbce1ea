package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics): turns a throwable into the
 * description text of an exception hit.
 */
public interface ExceptionParser {

	/** @return the description of {@code t}, thrown on the thread named {@code threadName} */
	String getDescription(String threadName, Throwable t);
}
