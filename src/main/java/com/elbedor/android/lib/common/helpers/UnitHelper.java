package com.elbedor.android.lib.common.helpers;

import android.content.Context;

import java.util.Locale;

/**
 * Static formatting of distances (metric or imperial, as the user set it) and of durations.
 */
public final class UnitHelper {

	private static final double METERS_PER_MILE = 1609.344;
	private static final double FEET_PER_METER = 3.28084;
	/** Below this many feet a distance is shown in feet, above it in miles (0.1 mi). */
	private static final double FEET_SHOWN_BELOW = 528;

	private UnitHelper() {
	}

	/**
	 * A distance in metres as short text, e.g. "850 m", "1.2 km", "12 km", or "300 ft", "1.2 mi".
	 * An unknown distance (negative, as MapObject.getDistance gives without a location, or not a
	 * number) gives "".
	 */
	public static String getFormattedDistance(Context context, double meters) {
		if (meters < 0 || Double.isNaN(meters) || Double.isInfinite(meters)) {
			return "";
		}
		Locale locale = Locale.getDefault();
		if (PreferenceHelper.getInstance(context).isMetricUnit()) {
			// The test uses the unrounded value, so 999.6 m shows as "1000 m" and 9960 m shows as
			// "10.0 km".
			if (meters < 1000) {
				return String.format(locale, "%d m", Math.round(meters));
			}
			double km = meters / 1000;
			// For example, 1234 m gives "1.2 km" and 12345 m gives "12 km". The default locale may
			// print a decimal comma.
			return km < 10 ? String.format(locale, "%.1f km", km) : String.format(locale, "%d km", Math.round(km));
		}
		double feet = meters * FEET_PER_METER;
		// For example, 100 m is 328 ft and shows as "328 ft". 200 m is 656 ft and shows as "0.1
		// mi".
		if (feet < FEET_SHOWN_BELOW) {
			return String.format(locale, "%d ft", Math.round(feet));
		}
		double miles = meters / METERS_PER_MILE;
		return miles < 10 ? String.format(locale, "%.1f mi", miles) : String.format(locale, "%d mi", Math.round(miles));
	}

	/**
	 * A duration in seconds as text of its non-zero parts, e.g. 86400 → "1d", 1276 → "21m 16s",
	 * 0 → "0s".
	 */
	public static String getFormattedDuration(long seconds) {
		StringBuilder sb = new StringBuilder();
		// A negative duration gets a leading minus, e.g. -75 gives "-1m 15s".
		if (seconds < 0) {
			sb.append('-');
			seconds = -seconds;
		}
		long days = seconds / 86400;
		// For example, 1276 s splits into 0 d, 0 h, 21 m and 16 s.
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		appendPart(sb, days, "d");
		appendPart(sb, hours, "h");
		appendPart(sb, minutes, "m");
		appendPart(sb, secs, "s");
		// Zero appends no part and would leave an empty string.
		if (sb.length() == 0 || sb.toString().equals("-")) {
			return "0s";
		}
		return sb.toString();
	}

	private static void appendPart(StringBuilder sb, long value, String unit) {
		if (value == 0) {
			return;
		}
		// No space goes directly after the minus sign.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
			sb.append(' ');
		}
		sb.append(value).append(unit);
	}
}
