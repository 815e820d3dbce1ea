package com.elbedor.android.lib.common.helpers

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * The look of a search result's pin on the map: its category's colour and icon. Equal ids share
 * one image in the map style.
 */
data class SearchPlaceIconId(
    @ColorRes val colorResId: Int,
    @DrawableRes val drawableResId: Int,
)

/** The name of the pin's image in the map style; unique per distinct id. */
fun SearchPlaceIconId.toIdentityString(): String = "search_place_${colorResId}_${drawableResId}"
