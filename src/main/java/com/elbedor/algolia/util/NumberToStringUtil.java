package com.elbedor.algolia.util;

import java.util.Locale;

public class NumberToStringUtil {

    /**
     * Converts a float coordinate to String with 5 digits precision.
     * This can be useful to shorten the coordinates (and save JSON space/memory/bandwidth).
     * Errors -- according to wikipedia - are below 1.1 meters for 5 digits, below 11 meters for 4 digits.
     * Rounding errors make even more possible (see problems with floats).
     */

    public static String floatToString(float f) {
        return String.format(Locale.US, "%.5f", f);
    }

    public static float shortenFloat(float f) {
        return Float.parseFloat(floatToString(f));
    }

    public static String doubleToString(double f) {
        return String.format(Locale.US, "%.5f", f);
    }

    public static double shortenDouble(double f) {
        return Double.parseDouble(doubleToString(f));
    }

    public static String reviewScore(float f) {
        return String.format("%.1f", f);
    }

    public static String customScore(float f) {
        return String.format("%.2f", f);
    }

    /**
     * Example: 1.23456f times 1000 is 1234.56, which rounds to 1235 and gives 1.235. Float to
     * double widening can leave tiny binary errors in the last digit.
     */
    public static float roundFloat3Digits(float f) {
        return (float) (Math.round(f * 1000.0) / 1000.0);
    }

    public static float roundFloat2Digits(float f) {
        return (float) (Math.round(f * 100.0) / 100.0);
    }

    /**
     * Math.round(double) returns a long, so large inputs do not overflow int. Example: 13.404954
     * gives 1340495.4, which rounds to 1340495 and gives 13.40495.
     */
    public static double roundFloat5Digits(double f) {
        return Math.round(f * 100000) / 100000.0;
    }

}
