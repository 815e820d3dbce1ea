package com.elbedor.android.lib.common.helpers

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.elbedor.android.lib.hub.entities.HubList

/**
 * The look of a saved place's pin on the map: the list's colour, the icon drawn on it (the list's
 * icon, or the place's category icon for lists that show categories) and whether the place was
 * visited. Equal ids share one image in the map style.
 */
data class SavedPlaceIconId(
    val placeVisited: Boolean,
    @DrawableRes val iconDrawableId: Int,
    @ColorInt val listColor: Int,
)

/** The name of the pin's image in the map style; unique per distinct id. */
fun SavedPlaceIconId.toIdentityString(): String =
    "saved_place_${if (placeVisited) "visited" else "unvisited"}_${iconDrawableId}_${Integer.toHexString(listColor)}"

/** The pin of a place in a list: the list's icon, or the place's category icon for ICON_POI_CAT or no list. */
fun createSavedPlaceIconId(
    placeVisited: Boolean,
    listIcon: HubList.HubListIcon?,
    @ColorInt listColor: Int,
    @DrawableRes poiDrawableId: Int,
) = SavedPlaceIconId(
    placeVisited,
    if (listIcon == null || listIcon == HubList.HubListIcon.ICON_POI_CAT) poiDrawableId else listIcon.drawableResourceId,
    listColor,
)
