package com.mapbox.mapboxsdk.utils;

import android.graphics.Color;

import java.util.Locale;

/**
 * Stand-in for the Mapbox Maps SDK's ColorUtils: colours as the style's "rgba(r, g, b, a)"
 * strings (alpha from 0 to 1) and back.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static String colorToRgbaString(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.3f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static int rgbaToColor(String value) {
        // An "rgb(r, g, b)" string without alpha throws here, unlike Mapbox.
        String[] parts = value.substring(value.indexOf('(') + 1, value.indexOf(')')).split(",");
        return Color.argb(Math.round(Float.parseFloat(parts[3].trim()) * 255),
                Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }
}
