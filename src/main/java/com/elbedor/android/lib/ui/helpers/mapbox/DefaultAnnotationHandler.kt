/*
 * Draws and manages map annotations: a fill that dims everything outside the guide map's area, and
 * symbols for a selection marker, saved places and search results. setup(style) builds the fill
 * and symbol managers and registers two map click listeners on either side of the symbol manager,
 * so a click that hits a symbol can be told apart from a plain map click; teardown undoes this in
 * reverse. Search requests are stored in a state flow that the search handler collects once
 * startAnnotationProcessing runs. The selection marker location is kept so the marker can be
 * restored when the managers are rebuilt.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import androidx.core.content.ContextCompat
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.FillManager
import com.mapbox.mapboxsdk.plugins.annotation.FillOptions
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.style.layers.Property.ICON_ROTATION_ALIGNMENT_VIEWPORT
import com.mapbox.mapboxsdk.utils.ColorUtils
import com.elbedor.android.lib.R
import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import com.elbedor.android.lib.maps.MapManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

class DefaultAnnotationHandler(
    private val context: Context,
    private val mapView: MapView,
    private val mapboxMap: MapboxMap,
    private val mapClickListener: MapClickListener,
    private val clickActions: MapClickListener.Actions,
    private val annotationActions: AnnotationHandler.Actions
) : AnnotationHandler {

    private var fillManager: FillManager? = null
    private var symbolManager: SymbolManager? = null

    private var savedPlaceAnnotationHandler: SavedPlaceAnnotationHandler? = null
    private var searchPlaceAnnotationHandler: SearchPlaceAnnotationHandler? = null
    /**
     * Outlives the symbol handlers, so setup can re-add the marker on a new style after a
     * teardown.
     */
    private var selectionMarkerLocation: LatLng? = null
    private var selectionMarkerHandler: SelectionMarkerHandler? = null

    /**
     * Holds only the latest search request; null means neither display nor clear has been called
     * yet.
     */
    private val searchPlaceAnnotationFlow = MutableStateFlow<SearchPlaceAnnotationInvocation?>(null)

    private var clickResolutionInProgress = false
    /**
     * Set during a single click by annotationClickHandler and read by postAnnotationClickHandler.
     */
    private var annotationClicked = false

    private val mapManager: MapManager = MapManager.getInstance()

    // Registered before the symbol manager's click handling: resets the click state
    private val preAnnotationClickHandler: (LatLng) -> Boolean = {
        clickResolutionInProgress = true
        annotationClicked = false
        false
    }

    /**
     * Returning true for a hit symbol marks the click as handled, so postAnnotationClickHandler
     * then consumes the map click.
     */
    private val annotationClickHandler: (Symbol?) -> Boolean = { symbol ->
        if (symbol != null) {
            annotationClicked = true
            mapClickListener.onAnnotationClick(symbol)
            true
        } else {
            false
        }
    }

    // Registered after the symbol manager's click handling: consumes the click if an annotation was hit
    private val postAnnotationClickHandler: (LatLng) -> Boolean = {
        clickResolutionInProgress = false
        annotationClicked
    }

    /**
     * The pre-click listener is added before the SymbolManager is constructed and the post-click
     * listener after it, so for each click the flag is reset, symbol clicks are resolved, and only
     * then is annotationClicked reported.
     */
    override fun setup(style: Style) {
        val fillManager = FillManager(mapView, mapboxMap, style).apply { setup(this) }
        this.fillManager = fillManager

        mapboxMap.addOnMapClickListener(preAnnotationClickHandler)

        val symbolManager = SymbolManager(mapView, mapboxMap, style).apply { setup(this, style) }
        this.symbolManager = symbolManager

        mapboxMap.addOnMapClickListener(postAnnotationClickHandler)
    }

    /**
     * Reverses the setup order, removing each listener next to the manager it surrounds.
     */
    override fun teardown() {
        fillManager?.let { teardown(it) }
        fillManager = null

        mapboxMap.removeOnMapClickListener(postAnnotationClickHandler)

        symbolManager?.let { teardown(it) }
        symbolManager = null

        mapboxMap.removeOnMapClickListener(preAnnotationClickHandler)
    }

    // Covers the whole world except the guide map's area
    private fun setup(fillManager: FillManager) {
        // Without a guide map no fill is created, and the whole map stays undimmed.
        mapManager.guideMap?.let {
            val globeColor = ContextCompat.getColor(context, R.color.color_map_background)
            // The outer ring spans the whole globe and is closed by repeating its first point.
            val baseElements = listOf(
                Point.fromLngLat(-180.0, -90.0),
                Point.fromLngLat(-180.0, 90.0),
                Point.fromLngLat(180.0, 90.0),
                Point.fromLngLat(180.0, -90.0),
                Point.fromLngLat(-180.0, -90.0)
            )
            // zipWithNext on [10,20,11,21] gives the pairs (10,20),(20,11),(11,21), which become
            // points (lng 20, lat 10), (11,20), (21,11). Keeping the even indices leaves (20,10)
            // and (21,11), the real coordinates. A trailing unpaired value is dropped.
            val placeElements = it.shape.multiPolygon.rings().map { geoJsonPoints ->
                // Rings hold alternating lat/lng values
                LineString.fromLngLats(
                    geoJsonPoints
                        .asIterable()
                        .zipWithNext { p1, p2 -> Point.fromLngLat(p2, p1) }
                        .filterIndexed { index, _ -> index % 2 == 0 }
                )
            }
            // Each guide-map ring becomes an inner ring, so the fill has holes where the place is.
            val polygon = Polygon.fromOuterInner(LineString.fromLngLats(baseElements), placeElements)

            fillManager.create(
                FillOptions()
                    .withGeometry(polygon)
                    .withFillColor(ColorUtils.colorToRgbaString(globeColor))
                    .withFillOpacity(0.95f)
            )
        }
    }

    private fun teardown(fillManager: FillManager) {
        fillManager.deleteAll()
    }

    private fun setup(symbolManager: SymbolManager, style: Style) {
        // mapClickListener is registered before annotationClickHandler, so it is notified first
        // for each symbol click.
        symbolManager.addClickListener(mapClickListener)

        // Symbols are drawn even when they collide, and icons stay upright relative to the screen
        // when the map rotates.
        symbolManager.iconAllowOverlap = true
        symbolManager.iconIgnorePlacement = true
        symbolManager.iconRotationAlignment = ICON_ROTATION_ALIGNMENT_VIEWPORT

        symbolManager.addClickListener(annotationClickHandler)

        // Restores a marker that was placed while no symbol manager existed.
        selectionMarkerHandler = SelectionMarkerHandler(context, style, symbolManager).apply {
            selectionMarkerLocation?.let(::addSelectionMarker)
        }
        savedPlaceAnnotationHandler = SavedPlaceAnnotationHandler(style, clickActions, symbolManager, context.contentResolver, context.resources)
        searchPlaceAnnotationHandler = SearchPlaceAnnotationHandler(mapboxMap, style, clickActions, symbolManager, context.contentResolver, context.resources, annotationActions)
    }

    /**
     * The handlers are dropped before deleteAll removes every symbol they created.
     */
    private fun teardown(symbolManager: SymbolManager) {
        searchPlaceAnnotationHandler = null
        savedPlaceAnnotationHandler = null
        selectionMarkerHandler = null

        symbolManager.removeClickListener(annotationClickHandler)
        symbolManager.deleteAll()
    }

    override fun addSelectionMarker(latLng: LatLng) {
        selectionMarkerLocation = latLng
        selectionMarkerHandler?.addSelectionMarker(latLng)
    }

    override fun removeSelectionMarker() {
        selectionMarkerLocation = null
        selectionMarkerHandler?.removeSelectionMarker()
    }

    /**
     * Both coroutines run in the caller's context. The handlers are null before setup, so calling
     * this earlier starts nothing.
     */
    override suspend fun startAnnotationProcessing() {
        CoroutineScope(coroutineContext).apply {
            launch { savedPlaceAnnotationHandler?.start() }
            launch { searchPlaceAnnotationHandler?.start(searchPlaceAnnotationFlow) }
        }
    }

    override fun displaySearchResultAnnotations(mapId: Int?, annotations: Collection<PlaceAnnotation>, moveCamera: Boolean) {
        // The value is kept in the state flow, so a collector that starts later still receives the
        // latest request.
        searchPlaceAnnotationFlow.tryEmit(SearchPlaceAnnotationInvocation(mapId, annotations, moveCamera))
    }

    override fun clearSearchResultAnnotations() {
        // Clearing emits a default-constructed invocation rather than null, so
        // getSearchResultInvocation then returns that invocation.
        searchPlaceAnnotationFlow.tryEmit(SearchPlaceAnnotationInvocation())
    }

    override fun getSearchResultInvocation(): SearchPlaceAnnotationInvocation? = searchPlaceAnnotationFlow.value

    override fun onSymbolClicked(symbol: Symbol) {
        // The search handler gets the click first. The saved-place handler is asked only when the
        // search handler reports false or does not exist.
        if (searchPlaceAnnotationHandler?.onSymbolClicked(symbol) != true) {
            savedPlaceAnnotationHandler?.onSymbolClicked(symbol)
        }
    }
}
