package com.elbedor.android.lib.hub.entities

import android.content.ContentResolver
import android.os.AsyncTask
import androidx.annotation.ColorInt
import com.elbedor.android.lib.hub.database.HubContract
import com.elbedor.android.lib.poi.Category
import com.elbedor.android.lib.poi.GeoPoint
import com.elbedor.android.lib.poi.entities.PlaceFactory

/**
 * A place as a pin on the map: where it is, its category and, for a saved place, the icon and
 * colour of its list (the list it was last put in) and whether it was visited. Two annotations
 * are equal when the pin looks the same, which is how the map finds the pins to change.
 */
data class PlaceAnnotation(
    /** The place's local id. */
    val id: Long,
    val uniqueId: Long?,
    val isPlaceVisited: Boolean,
    val listIcon: HubList.HubListIcon?,
    @ColorInt val listColor: Int?,
    val placePrimaryCategory: Category,
    val latitude: Double,
    val longitude: Double,
) {
    val placeLocation: GeoPoint
        get() = GeoPoint(latitude, longitude)

    /** Loads the place, by its unique id if it has one, and tells the listener on the main thread. */
    fun loadPlace(mapId: Int?, contentResolver: ContentResolver, listener: PlaceFactory.PlaceLoadedListener) {
        if (uniqueId != null) {
            // The unique id is preferred; the local id is used only when there is none.
            PlaceFactory.loadByUniqueIdAsync(uniqueId, null, mapId, contentResolver, listener, null, AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            PlaceFactory.loadByLocalIdAsync(id, contentResolver, listener, AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    companion object {
        /** The saved places. */
        @JvmStatic
        fun queryForDisplayOnMap(contentResolver: ContentResolver): Collection<PlaceAnnotation> {
            // Maps a place's local id to its list's icon and colour.
            val lists = HashMap<Long, Pair<HubList.HubListIcon, Int>>()
            // Rows come in rising modifyDate, so later ones overwrite earlier ones. A place put in
            // list A at 1 and list B at 2 shows B.
            contentResolver.query(
                HubContract.ListPlaces.buildJoinedUri(), arrayOf("listplaces.placeId", "lists.icon", "lists.color"),
                "listplaces.deleted=0 AND lists.deleted=0", null, "listplaces.modifyDate",
            )?.use { c ->
                while (c.moveToNext()) {
                    // An icon name outside HubListIcon throws IllegalArgumentException.
                    lists[c.getLong(0)] = HubList.HubListIcon.valueOf(c.getString(1)) to c.getInt(2)
                }
            }
            val annotations = ArrayList<PlaceAnnotation>()
            contentResolver.query(
                HubContract.Places.buildUserPlacesUri(),
                arrayOf("places._id", "places.uniqueId", "userplaces.visited", "places.offlineCategoryId", "places.latitude", "places.longitude"),
                HubContract.Places.SELECTION_SAVED + " AND places.deleted=0", null, null,
            )?.use { c ->
                while (c.moveToNext()) {
                    // A saved place in no undeleted list gets a null icon and colour.
                    val list = lists[c.getLong(0)]
                    annotations += PlaceAnnotation(
                        c.getLong(0), if (c.isNull(1)) null else c.getLong(1), c.getInt(2) == 1, list?.first, list?.second,
                        Category(c.getInt(3)), c.getDouble(4), c.getDouble(5),
                    )
                }
            }
            return annotations
        }
    }
}
