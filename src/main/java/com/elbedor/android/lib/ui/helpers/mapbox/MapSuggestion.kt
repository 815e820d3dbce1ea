/*
 * Holds the available and downloaded maps found near a bounding box, plus a flag saying whether
 * available maps should be preferred.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.maps.model.AvailableMap
import com.elbedor.android.lib.maps.model.BoundingBox
import com.elbedor.android.lib.maps.model.DownloadedMap

data class MapSuggestion(
    val nearbyAvailableMaps: List<AvailableMap>,
    val nearbyDownloadedMaps: List<DownloadedMap>,
    val shouldPreferAvailableMaps: Boolean,
    val boundingBox: BoundingBox
) {
    /**
     * Returns the ids in the same order as nearbyAvailableMaps.
     */
    fun getNearbyAvailableMapIds(): List<Int> {
        return nearbyAvailableMaps.map { it.getMapId() }
    }
}
