/*
 * Pairs a place annotation with an optional, nullable integer map id.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.hub.entities.PlaceAnnotation

data class SearchPlaceAnnotation(
    val mapId: Int?,
    val annotation: PlaceAnnotation
)
