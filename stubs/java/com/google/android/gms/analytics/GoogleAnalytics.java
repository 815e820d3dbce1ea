package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics): the analytics instance that
 * GoogleAnalyticsTracking holds. Nothing in the app creates one yet; nothing is sent anywhere.
 */
public class GoogleAnalytics {
}
