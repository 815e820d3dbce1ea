/*
 * Keeps at most one pin symbol on a Mapbox map through the given SymbolManager. Construction
 * registers the pin drawable in the style under a fixed image id, which each created symbol then
 * references. addSelectionMarker moves the existing symbol or creates one, and
 * removeSelectionMarker deletes it and clears the reference.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.Property
import com.elbedor.android.lib.R

/**
 * Handles the selection marker symbol on a Mapbox map.
 * Only maintains a single annotation at a time for the position marker.
 */
class SelectionMarkerHandler(
    context: Context,
    style: Style,
    private val symbolManager: SymbolManager
) {
    companion object {
        private const val ICON_ID_SELECTION_MARKER = "selection_marker"
    }

    private var selectionMarker: Symbol? = null

    init {
        // The !! makes construction throw if the drawable cannot be loaded.
        val selectionMarkerDrawable = context.getDrawable(R.drawable.map_icon_pin)!!
        style.addImage(ICON_ID_SELECTION_MARKER, selectionMarkerDrawable)
    }

    fun addSelectionMarker(latLng: LatLng) {
        // A local copy lets the nullable property be smart-cast in the branch below.
        val selectionMarker = selectionMarker
        val updatedSelectionMarker = if (selectionMarker != null) {
            // update existing map annotation
            selectionMarker.latLng = latLng
            // Pushes the changed position to the manager, so the existing symbol moves instead of
            // a second one being created.
            symbolManager.update(selectionMarker)
            selectionMarker
        } else {
            // create new map annotation
            symbolManager.create(
                SymbolOptions()
                    .withLatLng(latLng)
                    .withIconImage(ICON_ID_SELECTION_MARKER)
                    .withIconAnchor(Property.ICON_ANCHOR_BOTTOM)
                    .withSymbolSortKey(AnnotationHandler.Z_INDEX_SELECTION_MARKER.toFloat())
            )
        }
        this.selectionMarker = updatedSelectionMarker
    }

    fun removeSelectionMarker() {
        // With no marker this does nothing, so repeated calls only clear the already-null
        // reference.
        selectionMarker?.also {
            symbolManager.delete(it)
        }
        this.selectionMarker = null
    }
}
