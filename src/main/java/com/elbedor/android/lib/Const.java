package com.elbedor.android.lib;

/**
 * Constants shared by the map code.
 */
public final class Const {

	private Const() {
	}

	/**
	 * How well the app supports a downloaded map, best first: callers compare ordinals, so every
	 * status that can still be shown comes before MAP_NOT_SUPPORTED.
	 */
	public enum MapSupportStatus {
		MAP_FULLY_SUPPORTED,
		MAP_UPDATE_AVAILABLE,
		MAP_PARTIALLY_SUPPORTED,
		MAP_NOT_SUPPORTED
	}
}
