/*
 * Turns a flow of search-place annotation invocations into Mapbox symbols and opens place details
 * when one of those symbols is clicked. start drops null invocations and may ease the camera on
 * the main dispatcher. It then hands the flow to refreshState with the shared state, rate-limits
 * the resulting changes and applies each one through symbolManager, keeping state.symbols keyed by
 * annotation. Style icons are registered lazily and cached per icon id. onSymbolClicked searches
 * the same state.symbols map, so it only recognises symbols that start created.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.ContentResolver
import android.content.res.Resources

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.elbedor.android.lib.common.helpers.ResourcesHelper
import com.elbedor.android.lib.common.helpers.SearchPlaceIconId
import com.elbedor.android.lib.common.helpers.toIdentityString
import com.elbedor.android.lib.poi.entities.Place
import com.elbedor.android.lib.poi.entities.PlaceFactory

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

internal class SearchPlaceAnnotationHandler(
    private val mapboxMap: MapboxMap,
    private val style: Style,
    private val clickActions: MapClickListener.Actions,
    internal val symbolManager: SymbolManager,
    private val contentResolver: ContentResolver,
    private val resources: Resources,
    internal val annotationActions: AnnotationHandler.Actions,
) {
    /**
     * Holds the style image name for each icon id, so each distinct icon is added to the style
     * once and later symbols reuse its name.
     */
    private val styleIconMapping: MutableMap<SearchPlaceIconId, String> = mutableMapOf()

    internal val state = SearchPlaceAnnotationState()

    /**
     * getOrPut runs the block only when the id is missing: it derives the name from
     * toIdentityString, registers the drawable under that name with style.addImage, then stores
     * and returns the name.
     */
    private fun getIconImage(searchPlaceIconId: SearchPlaceIconId): String = styleIconMapping.getOrPut(
        searchPlaceIconId
    ) {
        searchPlaceIconId.toIdentityString().also { identityString ->
            style.addImage(
                identityString,
                ResourcesHelper.getInstance().getSearchPlaceDrawable(resources, searchPlaceIconId),
            )
        }
    }

    /**
     * Categories that share both the colour resource and the icon drawable resource map to the
     * same icon id, and so to one style image; callers check placePrimaryCategory for null first.
     */
    private fun SearchPlaceAnnotation.toSearchPlaceIconId() = SearchPlaceIconId(
        annotation.placePrimaryCategory.colorResourceId,
        annotation.placePrimaryCategory.placeCategoryIconDrawableResourceId,
    )

    /**
     * Every symbol gets sort key 1; an icon image is set only when the annotation has a primary
     * category.
     */
    internal fun SearchPlaceAnnotation.toSymbolOptions() = SymbolOptions()
        .withLatLng(annotation.placeLocation.latLng)
        .withSymbolSortKey(1F)
        .let {
            if (annotation.placePrimaryCategory != null) {
                it.withIconImage(getIconImage(toSearchPlaceIconId()))
            } else {
                it
            }
        }

    /**
     * Changes the given symbol in place and returns it; the caller must still pass it to
     * symbolManager.update for the map to show the change.
     */
    internal fun update(symbol: Symbol, annotation: SearchPlaceAnnotation): Symbol = symbol.apply {
        setLatLng(annotation.annotation.placeLocation.latLng)
        // An annotation without a primary category has its icon image cleared to null.
        iconImage = if (annotation.annotation.placePrimaryCategory != null) {
            getIconImage(annotation.toSearchPlaceIconId())
        } else {
            null
        }
    }

    suspend fun start(flow: Flow<SearchPlaceAnnotationInvocation?>) {
        flow.filterNotNull().onEach { invocation ->
            // zoom to new annotations only once per invocation
            if (invocation.moveCamera) {
                // One annotation eases the centre to it over 2000 ms, none leaves the camera
                // alone, and two or more ease to bounds covering all of them with 40 px padding.
                when (invocation.annotations.size) {
                    1 -> invocation.annotations.first()
                        .let { annotation ->
                            mapboxMap.easeCamera(
                                CameraUpdateFactory.newLatLng(annotation.placeLocation.latLng),
                                2000,
                            )
                        }

                    0 -> Unit
                    else -> {
                        val bounds = LatLngBounds.Builder()
                        mapboxMap.easeCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                bounds
                                    .includes(invocation.annotations.map { it.placeLocation.latLng })
                                    .build(),
                                40,
                            ),
                            2000,
                        )
                    }
                }
                // Clearing the flag on the invocation object means that, if the same object is
                // emitted again, the camera is not moved a second time.
                invocation.moveCamera = false
            }
        }.flowOn(Dispatchers.Main)
            .refreshState(state)
            .flowOn(Dispatchers.Default)
            .rateLimit(100)
            .collect { change ->
                when (change) {
                    is SearchPlaceAnnotationState.Change.Add -> {
                        // The clear-map button is shown only when the first symbol is added to an
                        // empty map.
                        if (state.symbols.isEmpty()) {
                            annotationActions.showClearMapButton()
                        }
                        // Symbols are keyed by annotation so later Remove and Update changes can
                        // find them.
                        state.symbols[change.annotation] =
                            symbolManager.create(change.annotation.toSymbolOptions())
                    }

                    is SearchPlaceAnnotationState.Change.Remove -> {
                        // An annotation with no stored symbol deletes nothing, but the button is
                        // still hidden if the map is empty.
                        state.symbols.remove(change.annotation)?.let {
                            symbolManager.delete(it)
                        }
                        if (state.symbols.isEmpty()) {
                            annotationActions.hideClearMapButton()
                        }
                    }

                    is SearchPlaceAnnotationState.Change.Update -> {
                        // Moves the entry from the old key to the new one and updates its symbol
                        // in place; if the old annotation has no symbol, a new one is created
                        // instead.
                        state.symbols[change.newAnnotation] =
                            state.symbols.remove(change.oldAnnotation)?.let {
                                update(it, change.newAnnotation).apply {
                                    symbolManager.update(this)
                                }
                            } ?: symbolManager.create(change.newAnnotation.toSymbolOptions())
                    }

                    is SearchPlaceAnnotationState.Change.Clear -> {
                        // The values are copied with toList before clear, so the list passed to
                        // delete does not depend on the map.
                        symbolManager.delete(state.symbols.values.toList())
                        state.symbols.clear()
                        annotationActions.hideClearMapButton()
                    }
                }
            }
    }

    fun onSymbolClicked(symbol: Symbol): Boolean {
        // inverse gives the lookup from symbol to annotation; it returns true after starting the
        // load and false for symbols that are not in the map.
        return state.symbols.inverse()[symbol]?.let {
            it.annotation.loadPlace(
                it.mapId,
                contentResolver,
                object : PlaceFactory.PlaceLoadedListener {
                    override fun placeLoaded(place: Place) {
                        clickActions.addSelectionMarker(place.location.latLng)
                        clickActions.showPlaceInfo(place)
                    }

                    // A failed load leaves the map and selection unchanged.
                    override fun placeLoadFailed(error: ExecutionException) {
                        // Do nothing.
                    }
                }
            )
            true
        } ?: false
    }

}
