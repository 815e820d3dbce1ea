package com.elbedor.android.lib.ui.helpers.mapbox

import com.google.gson.annotations.SerializedName

/**
 * Part of [MapClickConfiguration].
 */
data class LayerSpecificSettings(
    @SerializedName("source-layer")
    val layerId: String,
    @SerializedName("radius-factor")
    val radiusFactor: Double?,
    @SerializedName("exact-name-match")
    val exactNameMatch: Boolean?,
    @SerializedName("category-tags")
    val categoryIds: List<String>?,
)
