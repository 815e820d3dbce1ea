package com.elbedor.android.lib.common.tracking;

/**
 * A screen that tracking reports under a name.
 */
public interface NamedScreen {
	/**
	 * Tracking reports the screen under exactly this string.
	 */
	String getScreenName();
}
