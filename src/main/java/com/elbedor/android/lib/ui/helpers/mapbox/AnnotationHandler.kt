package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.plugins.annotation.Symbol

/**
 * The map's symbols: saved places, search results and the selection marker.
 */
interface AnnotationHandler : StyleChangeAware {

    /**
     * Callbacks to the host, which owns the button that clears the map.
     */
    interface Actions {
        fun showClearMapButton()
        fun hideClearMapButton()
    }

    suspend fun startAnnotationProcessing()

    fun addSelectionMarker(latLng: LatLng)

    fun removeSelectionMarker()

    fun displaySearchResultAnnotations(mapId: Int?, annotations: Collection<PlaceAnnotation>, moveCamera: Boolean)

    fun clearSearchResultAnnotations()

    fun getSearchResultInvocation(): SearchPlaceAnnotationInvocation?

    fun onSymbolClicked(symbol: Symbol)

    /**
     * Annotations with a higher z-index draw above those with a lower one.
     */
    companion object {
        /** Above the saved places (0) and the search results (1). */
        const val Z_INDEX_SELECTION_MARKER = 2
    }
}
