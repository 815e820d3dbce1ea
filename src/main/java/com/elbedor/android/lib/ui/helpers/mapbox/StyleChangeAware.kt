package com.elbedor.android.lib.ui.helpers.mapbox

import com.mapbox.mapboxsdk.maps.Style

/**
 * A part of the map that binds itself to each loaded style and lets go of it before the next.
 */
interface StyleChangeAware {
    /**
     * Whatever setup binds to the style, teardown must release before the next style is set up.
     */
    fun setup(style: Style)
    fun teardown()
}
