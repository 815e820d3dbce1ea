package com.elbedor.android.lib.ui.helpers

import android.content.Context
import android.location.Location

import com.android.volley.Response
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.common.tracking.TrackingManager
import com.elbedor.android.lib.hub.ElbedorHub
import com.elbedor.android.lib.hub.entities.HubTag
import com.elbedor.android.lib.hub.requests.IAmOnLocationRequest
import com.elbedor.android.lib.hub.responses.EmptyHubResponse
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.maps.model.BoundingBox
import com.elbedor.android.lib.poi.GeoPoint

fun doIAmOnLocationRequest(context: Context, location: Location) {

    val hubManager: ElbedorHub = ElbedorHub.getInstance(context)
    val preferenceHelper = PreferenceHelper.getInstance(context)

    val destinationTag: HubTag?

    val point = GeoPoint(location)
    // Both corners are the same location point, so the map lookup is made for that single point.
    val boundingBox = BoundingBox(point, point)
    val currentMap = MapManager.getInstance().getAvailableMapClosestTo(null, boundingBox)

    if (currentMap != null) {
        destinationTag = HubTag.queryDestinationTagByMapId(context.contentResolver, currentMap.mapId)
    } else {
        destinationTag = null
    }


    val listener = Response.Listener<EmptyHubResponse> {
        Logger.v("IAmOnLocationRequest.onResponse : $it")
        hubManager.requestSync("im_on_location_mapactivity")

        TrackingManager.instance.tagEvent("Geofence_message_request","success_state","YES")

        // The tag id is stored only after success, so a failed request for the same destination is
        // sent again on the next call.
        destinationTag?.let {
            val tagId: Long = it.id
            preferenceHelper.setLastIAmOnLocationTagId(tagId)
        }
    }

    val errorListener = Response.ErrorListener {
        Logger.v("IAmOnLocationRequest.onErrorResponse", it.message)
        TrackingManager.instance.tagEvent("Geofence_message_request","success_state","NO")
    }

    if (destinationTag != null) {
        val tagId: Long? = destinationTag.id
        // When the tag id matches this stored id, nothing is sent at all, not even the coordinate
        // fallback.
        val lastIAmOnLocationTagId: Long = preferenceHelper.getLastIAmOnLocationTagId()

        // only report the destination if it differs from the last one reported successfully
        if (tagId == null || tagId != lastIAmOnLocationTagId) {

            hubManager.query(
                IAmOnLocationRequest(
                    destinationTag.id!!,
                    listener,
                    errorListener
                )
            )
        }

    } else {
        hubManager.query(
            IAmOnLocationRequest(
                location.latitude,
                location.longitude,
                listener,
                errorListener
            )
        )
    }
}
