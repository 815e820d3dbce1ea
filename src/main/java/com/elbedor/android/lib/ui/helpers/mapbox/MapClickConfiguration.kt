package com.elbedor.android.lib.ui.helpers.mapbox

import com.google.gson.annotations.SerializedName

/**
 * Data class to hold the parsed remote configuration for tappable layers.
 */
data class MapClickConfiguration(
    @SerializedName("layerIDs") val layerIds: List<String>,
    @SerializedName("sourceLayers") val layerSpecificSettings: List<LayerSpecificSettings>,
)
