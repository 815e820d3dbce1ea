/*
 * Turns camera stops and downloaded-map change broadcasts into map suggestions for the caller's
 * MapSuggestionActions. A callback flow emits the visible bounds when the zoom is at least 7, and
 * reports unavailability directly when it is lower. start() debounces those bounds, computes a
 * MapSuggestion on Dispatchers.Default and reports the result on the main thread. The listener and
 * receiver stay registered only while start()'s job collects, and are removed when stop() or a
 * later start() cancels that job.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.maps.model.BoundingBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MapSuggestionHelper(
    context: Context,
    private val mapboxMap: MapboxMap,
    private val actions: MapSuggestionActions,
) {
    private val localBroadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context)

    private val mapManager: MapManager = MapManager.getInstance()
    /**
     * Replaced on each start(); cancelling it ends collection, which runs the awaitClose cleanup
     * below.
     */
    private var job: Job = Job()

    private val boundingBoxes: Flow<BoundingBox> = callbackFlow {

        // Holds because start() applies flowOn(Dispatchers.Main) to this upstream; collecting on
        // another thread throws IllegalStateException.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "boundingBoxes needs to be collected on the main thread"
        }

        // Same listener instance is used for adding and removing
        val cameraListener = MapboxMap.OnCameraIdleListener {
            Logger.d("MapSuggestionHelper.OnCameraIdleListener.onCameraIdle()")
            checkZoomAndOffer(this)
        }

        // Re-check whenever a downloaded map changes
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "downloadedMapChanged") {
                    Logger.d("MapSuggestionHelper.BroadcastReceiver.onReceive()", "BROADCAST_DOWNLOADED_MAP_CHANGED")
                    checkZoomAndOffer(this@callbackFlow)
                }
            }
        }

        // Send the current offering
        checkZoomAndOffer(this)

        Logger.d("MapSuggestionHelper", "Add OnCameraIdleListener")
        mapboxMap.addOnCameraIdleListener(cameraListener)

        Logger.d("MapSuggestionHelper", "Add BroadcastReceiver")
        localBroadcastManager.registerReceiver(
            broadcastReceiver,
            IntentFilter().apply {
                addAction("downloadedMapChanged")
            }
        )

        // Suspends until the collector is cancelled, then detaches both sources so no callback
        // outlives the flow.
        awaitClose {
            Logger.d("MapSuggestionHelper", "Remove OnCameraIdleListener")
            mapboxMap.removeOnCameraIdleListener(cameraListener)

            Logger.d("MapSuggestionHelper", "Remove BroadcastReceiver")
            localBroadcastManager.unregisterReceiver(broadcastReceiver)
        }

    }.conflate()

    /**
     * Below zoom 7 nothing is emitted and the actions are told at once, so that report skips the
     * debounce. trySend never suspends, and with conflate a newer box replaces one not yet taken.
     */
    private fun checkZoomAndOffer(scope: ProducerScope<BoundingBox>) {
        if (mapboxMap.cameraPosition.zoom >= 7.0) {
            Logger.d("MapSuggestionHelper.checkZoomAndOffer()", "offering")
            scope.trySend(BoundingBox(mapboxMap.projection.visibleRegion.latLngBounds))
        } else {
            actions.mapSuggestionUnavailable()
        }
    }

    private fun calculateSuggestion(boundingBox: BoundingBox): MapSuggestion {
        Logger.d("MapSuggestionHelper.calculateSuggestion($boundingBox)")

        // The !! throws NullPointerException on a null result, which fails the collecting
        // coroutine.
        val nearbyAvailableMaps = mapManager.getSortedNearbyAvailableMapSuggestions(boundingBox)!!
        // toSortedSet orders ids by their natural order, not by the order of nearbyAvailableMaps;
        // the downloaded maps below follow this id order.
        val orderedIdsFromNearbyAvailableMaps = nearbyAvailableMaps.map { it.mapId }.toSortedSet()

        val nearbyDownloadedMaps = mapManager.uiDisplayableDownloadedMaps
            .filter { it.mapId in orderedIdsFromNearbyAvailableMaps }
            .sortedBy { orderedIdsFromNearbyAvailableMaps.indexOf(it.mapId) }

        // True only when no nearby download is transient and none covers 70% of the box: ratios
        // 0.5 and 0.8 give a max of 0.8, so false; no downloads give 0.0, so true.
        val showFullscreen = !nearbyDownloadedMaps.any { it.status.isTransient } &&
            (nearbyDownloadedMaps.map { it.getCoincidenceRatio(boundingBox) }.maxOrNull() ?: 0.0) < 0.7

        return MapSuggestion(nearbyAvailableMaps, nearbyDownloadedMaps, showFullscreen, boundingBox)
    }

    fun start() {
        Logger.d("MapSuggestionHelper.start()")
        // Cancelling first leaves at most one collector and one set of listeners after repeated
        // start() calls.
        job.cancel()
        job = Job()
        // After a burst of camera stops, debounce passes only the box that then stays unchanged
        // for 500 ms, so only that box is calculated.
        CoroutineScope(Dispatchers.Main + job).launch {
            // boundingBoxes -> calculate
            boundingBoxes
                .debounce(500L)
                .flowOn(Dispatchers.Main)
                .map { calculateSuggestion(it) }
                .flowOn(Dispatchers.Default)
                .collect {
                    // An empty result is reported as unavailable, the same as a zoom below 7.
                    // A box that arrives after the camera has gone below zoom 7 is also reported as unavailable.
                    if (mapboxMap.cameraPosition.zoom < 7.0 ||
                        (it.nearbyAvailableMaps.isEmpty() && it.nearbyDownloadedMaps.isEmpty()))
                        actions.mapSuggestionUnavailable()
                    else
                        actions.mapSuggestionAvailable(it)
                }
        }
    }

    fun stop() {
        Logger.d("MapSuggestionHelper.stop()")
        // Cancelling removes the camera listener and broadcast receiver; start() can run again
        // afterwards.
        job.cancel()
    }

    interface MapSuggestionActions {
        fun mapSuggestionAvailable(mapSuggestion: MapSuggestion)

        fun mapSuggestionUnavailable()
    }

}
