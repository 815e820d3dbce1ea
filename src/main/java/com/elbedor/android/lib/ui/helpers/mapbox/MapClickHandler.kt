package com.elbedor.android.lib.ui.helpers.mapbox

/**
 * Registers the map's tap and long-press handling for a style.
 */
interface MapClickHandler : StyleChangeAware
