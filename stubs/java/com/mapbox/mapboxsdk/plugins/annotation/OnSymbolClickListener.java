package com.mapbox.mapboxsdk.plugins.annotation;

/**
 * Stand-in for the Mapbox annotation plugin's listener to taps on a symbol.
 */
public interface OnSymbolClickListener {

    boolean onAnnotationClick(Symbol symbol);
}
