/*
 * Wires map taps for the time a style is loaded: setup adds the supplied listener for taps and
 * long taps, plus a listener that clears the selection marker and the place info on every tap;
 * teardown removes all three.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style

class DefaultMapClickHandler(
    private val mapboxMap: MapboxMap,
    private val clickListener: MapClickListener,
    private val clickActions: MapClickListener.Actions
) : MapClickHandler {

    /**
     * Returns true, which marks the tap as handled.
     */
    private val dismissListener = MapboxMap.OnMapClickListener {
        clickActions.removeSelectionMarker()
        clickActions.hidePlaceInfo()
        true
    }

    override fun setup(style: Style) {
        mapboxMap.addOnMapClickListener(clickListener)
        mapboxMap.addOnMapLongClickListener(clickListener)
        mapboxMap.addOnMapClickListener(dismissListener)
    }

    override fun teardown() {
        mapboxMap.removeOnMapClickListener(dismissListener)
        mapboxMap.removeOnMapClickListener(clickListener)
        mapboxMap.removeOnMapLongClickListener(clickListener)
    }

}
