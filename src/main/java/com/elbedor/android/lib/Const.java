package com.elbedor.android.lib;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Constants shared by the map code.
 */
public final class Const {

	private Const() {
	}

	/** The POI types that are roads (category "Streets" of the category names): found by name and house number. */
	public static final Set<Integer> ROAD_CATEGORY_IDS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(3101)));

	/**
	 * The tours site's location ids of the maps; this build knows none, so the tours of a map are
	 * found by where it lies.
	 */
	public static final Map<Integer, String> MAP_ID_TO_GYG_LOCATION_ID = Collections.emptyMap();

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
