package com.amulyakhare.textdrawable.util;

import android.graphics.Color;

/**
 * Replacement for the textdrawable library (not served): picks one of a palette's colours by a
 * key, the same colour for equal keys.
 */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[] {
            Color.rgb(0xe5, 0x73, 0x73), Color.rgb(0xba, 0x68, 0xc8), Color.rgb(0x79, 0x86, 0xcb),
            Color.rgb(0x4f, 0xc3, 0xf7), Color.rgb(0x4d, 0xb6, 0xac), Color.rgb(0xae, 0xd5, 0x81),
            Color.rgb(0xff, 0xb7, 0x4d), Color.rgb(0xa1, 0x88, 0x7f), Color.rgb(0x90, 0xa4, 0xae)});

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[Math.abs(key.hashCode() % colors.length)];
    }
}
