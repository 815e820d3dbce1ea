package com.elbedor.android.lib.ui.helpers.mapbox

import com.elbedor.android.lib.hub.entities.PlaceAnnotation

/**
 * This is one request to show search annotations, optionally moving the camera to them.
 */
data class SearchPlaceAnnotationInvocation(
    val mapId: Int? = null,

    val annotations: Collection<PlaceAnnotation> = emptyList(),

    // whether the camera should still be moved to the annotations
    var moveCamera: Boolean = false,
)
