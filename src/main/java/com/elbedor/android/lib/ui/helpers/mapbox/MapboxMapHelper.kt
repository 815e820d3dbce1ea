/*
 * Connects a Mapbox map to location, click and annotation handlers, exposing their interfaces by
 * delegation while managing their lifecycle for each loaded style. setup applies UI settings,
 * places the camera, then loads the style. Every style load runs teardown, then setup, across all
 * handlers in a fixed order. Annotation processing runs in a main-thread coroutine whose job is
 * replaced on each setup.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.elbedor.android.lib.R
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.maps.MapManager
import com.elbedor.android.lib.poi.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The default handlers share one mapClickListener and the same map. The overridden setup and
 * teardown call every handler, not just a single delegate.
 */
class MapboxMapHelper @JvmOverloads constructor(
        private val context: Context,
        private val mapView: MapView,
        private val mapboxMap: MapboxMap,
        private val clickActions: MapClickListener.Actions,
        private val annotationActions: AnnotationHandler.Actions,
        private val locationActions: LocationComponentHandler.LocationActions,
        private val locationComponentHandler: LocationComponentHandler = DefaultLocationComponentHandler(context, mapboxMap, locationActions),
        private val mapClickListener: MapClickListener = MapClickListener(context, mapboxMap, clickActions),
        private val mapClickHandler: MapClickHandler = DefaultMapClickHandler(mapboxMap, mapClickListener, clickActions),
        private val annotationHandler: AnnotationHandler = DefaultAnnotationHandler(context, mapView, mapboxMap, mapClickListener, clickActions, annotationActions)
) : LocationComponentHandler by locationComponentHandler,
        MapClickHandler by mapClickHandler,
        AnnotationHandler by annotationHandler {

    private val mapManager: MapManager = MapManager.getInstance()
    /**
     * A fresh SupervisorJob is assigned in each setup(style), because a cancelled job's scope
     * cannot launch new coroutines.
     */
    private var job: Job = SupervisorJob()

    @JvmOverloads
    fun setup(setupDoneListener: () -> Unit = {}) {
        setGeneralMapSettings()
        setInitialCameraPosition()
        // setupDoneListener fires only after the style has loaded and all handlers are set up, not
        // when setup returns.
        updateStyle { setupDoneListener() }
    }

    /**
     * Listener and annotations are prepared before processing starts. Location and click handling
     * come after processing has launched.
     */
    override fun setup(style: Style) {
        mapClickListener.setup(style)
        annotationHandler.setup(style)
        job = SupervisorJob()
        // Tying this coroutine to job lets teardown and destroy cancel annotation processing.
        CoroutineScope(Dispatchers.Main + job).launch {
            annotationHandler.startAnnotationProcessing()
        }
        locationComponentHandler.setup(style)
        mapClickHandler.setup(style)
    }

    /**
     * Runs in reverse of setup. Processing is cancelled before annotationHandler is torn down.
     */
    override fun teardown() {
        mapClickHandler.teardown()
        locationComponentHandler.teardown()
        job.cancel()
        annotationHandler.teardown()
        mapClickListener.teardown()
    }

    /**
     * Cancels only annotation processing and leaves the handlers registered.
     */
    fun destroy() {
        job.cancel()
    }

    private fun onStyleUpdated(style: Style) {
        // Clears the previous style's handlers before registering new ones. On the first load,
        // teardown also runs on handlers never set up.
        teardown()
        setup(style)
    }

    @JvmOverloads
    fun updateStyle(callback: (Style) -> Unit = {}) {
        mapboxMap.setStyle(context.getString(R.string.style_url),
                Style.OnStyleLoaded {
                    onStyleUpdated(it)
                    // The caller's callback sees handlers already attached to the new style.
                    callback.invoke(it)
                })
    }

    private fun setGeneralMapSettings() {
        mapboxMap.uiSettings.run {
            setAttributionTintColor(ContextCompat.getColor(context, R.color.elbedor_turquoise))
            isRotateGesturesEnabled = true
            isCompassEnabled = true
            isTiltGesturesEnabled = false
        }
    }

    private fun setInitialCameraPosition() {
        val persistedCameraPosition = PreferenceHelper.getInstance(context).mapCameraPosition

        val currentGuideMap = mapManager.guideMap
        if (currentGuideMap != null) {
            val guideMapBoundingBox = currentGuideMap.enclosingBoundingBox
            // The camera that fits the guide map with 20 padding sets the minimum zoom, so users
            // cannot zoom out past the whole map.
            val cameraPosition = CameraUpdateFactory.newLatLngBounds(guideMapBoundingBox.latLngBounds, 20).getCameraPosition(mapboxMap)
            cameraPosition?.let { mapboxMap.setMinZoomPreference(it.zoom) }
            mapboxMap.setLatLngBoundsForCameraTarget(guideMapBoundingBox.latLngBounds)

            // check if last known location is covered (if not, move the camera to the largest covered area)
            val persistedCamPosTarget = persistedCameraPosition.target

            if (persistedCamPosTarget != null) {
                val geoPoint = GeoPoint(persistedCamPosTarget)
                // A persisted target outside the guide map frames its largest box instead; an
                // inside target restores the saved camera.
                if (!currentGuideMap.covers(geoPoint)) {
                    val coveredArea = currentGuideMap.detectLargestBox()
                    mapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(coveredArea.latLngBounds, 20))
                } else {
                    mapboxMap.cameraPosition = persistedCameraPosition
                }
            } else {
                mapboxMap.cameraPosition = persistedCameraPosition
            }
        } else {
            // With no guide map, the saved camera is restored without bounds or zoom limits.
            mapboxMap.cameraPosition = persistedCameraPosition
        }
    }
}
