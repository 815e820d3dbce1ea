/*
 * Keeps map symbols in step with the saved places stored behind the hub content provider. A
 * conflated trigger fires once when collection starts and again whenever lists, list places or
 * user places change. start() runs each trigger through refreshState on Dispatchers.Default and
 * applies the resulting Add, Remove and Update changes to the SymbolManager, recording each
 * annotation's symbol in the shared state. Style images for icons are added lazily and cached by
 * icon id, and onSymbolClicked uses the same state to turn a tapped symbol back into a place.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.ContentResolver
import android.content.res.Resources
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.R
import com.elbedor.android.lib.common.helpers.ResourcesHelper
import com.elbedor.android.lib.common.helpers.SavedPlaceIconId
import com.elbedor.android.lib.common.helpers.createSavedPlaceIconId
import com.elbedor.android.lib.common.helpers.toIdentityString
import com.elbedor.android.lib.hub.database.HubContract
import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import com.elbedor.android.lib.poi.entities.Place
import com.elbedor.android.lib.poi.entities.PlaceFactory

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn

class SavedPlaceAnnotationHandler(
    private val style: Style,
    private val clickActions: MapClickListener.Actions,
    private val symbolManager: SymbolManager,
    private val contentResolver: ContentResolver,
    private val resources: Resources,
) {
    private val trigger = callbackFlow {
        // The check runs when collection begins. In start(), flowOn(Dispatchers.Main) puts this
        // producer on the main thread, where the argument-less Handler() binds to that looper, so
        // onChange is delivered there.
        check(Looper.myLooper() == Looper.getMainLooper()) { "trigger needs to be collected on the main thread" }

        val contentObserver = object : ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                Logger.d("SavedPlaceAnnotationHandler.ContentObserver.onChange()")
                // Because of conflate, a burst of provider changes collapses into one pending
                // refresh rather than queuing one refresh per change.
                trySend(Unit)
            }
        }
        Logger.d("SavedPlaceAnnotationHandler", "Add contentObserver")
        contentResolver.run {
            // Passing true for descendants means changes to sub-URIs of each content URI also fire
            // the observer.
            registerContentObserver(HubContract.Lists.getContentUri(), true, contentObserver)
            registerContentObserver(HubContract.ListPlaces.getContentUri(), true, contentObserver)
            registerContentObserver(HubContract.UserPlaces.getContentUri(), true, contentObserver)
        }

        // The initial emission builds the symbols right away instead of waiting for the first data
        // change.
        trySend(Unit)

        // This runs when collection is cancelled, so the observer stays registered only while
        // start() is collecting.
        awaitClose {
            Logger.d("SavedPlaceAnnotationHandler", "Remove contentObserver")
            contentResolver.unregisterContentObserver(contentObserver)
        }
    }.conflate()

    /**
     * Maps each icon id to the name its image was added under on the style, so each distinct icon
     * is added once.
     */
    private val styleIconMapping = mutableMapOf<SavedPlaceIconId, String>()

    /**
     * On a cache miss, the drawable is added to the style under the id's identity string, and that
     * name is cached and returned.
     */
    private fun getIconImage(savedPlaceIconId: SavedPlaceIconId): String {
        val iconImage = styleIconMapping[savedPlaceIconId]
        if (iconImage != null) return iconImage

        val identity = savedPlaceIconId.toIdentityString()
        style.addImage(identity,
            ResourcesHelper.getInstance().getSavedPlaceDrawable(resources, savedPlaceIconId))
        styleIconMapping[savedPlaceIconId] = identity
        return identity
    }

    /**
     * A null list color falls back to the list_default color resource, so such places share one
     * icon id.
     */
    private fun PlaceAnnotation.toSavedPlaceIconId() = createSavedPlaceIconId(
        placeVisited = isPlaceVisited,
        listIcon = listIcon,
        listColor = listColor ?: resources.getColor(R.color.list_default, null),
        poiDrawableId = placePrimaryCategory.savedPlaceCategoryIconDrawableResourceId,
    )

    private fun PlaceAnnotation.toSymbolOptions(): SymbolOptions {
        return SymbolOptions()
            .withLatLng(placeLocation.latLng)
            .withSymbolSortKey(0f)
            .let {
                // Annotations without a list icon get a symbol with no icon image.
                if (listIcon != null) {
                    it.withIconImage(getIconImage(toSavedPlaceIconId()))
                } else {
                    it
                }
            }
    }

    private fun Symbol.update(annotation: PlaceAnnotation) = apply {
        latLng = annotation.placeLocation.latLng
        // The icon is cleared to null when the list icon is gone, matching how toSymbolOptions
        // builds new symbols.
        iconImage = if (annotation.listIcon != null) {
            getIconImage(annotation.toSavedPlaceIconId())
        } else {
            null
        }
    }

    /**
     * Holds the annotation-to-symbol map that the collector in start() writes and onSymbolClicked
     * reads.
     */
    private val state: SavedPlaceAnnotationState = SavedPlaceAnnotationState(contentResolver)

    suspend fun start() {
        Logger.d("SavedPlaceAnnotationHandler.start()")

        trigger
            .flowOn(Dispatchers.Main)
            .refreshState(state)
            .flowOn(Dispatchers.Default)
            .rateLimit(100)
            .collect { action ->
                when (action) {
                    is SavedPlaceAnnotationState.Change.Add -> {
                        state.symbols[action.annotation] =
                            symbolManager.create(action.annotation.toSymbolOptions())
                    }
                    is SavedPlaceAnnotationState.Change.Remove -> {
                        state.symbols.remove(action.annotation)?.let {
                            symbolManager.delete(it)
                        }
                    }
                    is SavedPlaceAnnotationState.Change.Update -> {
                        // The old annotation is removed first because the annotation itself is the
                        // map key. If no symbol was held for it, a new symbol is created instead
                        // of updated.
                        val symbol = state.symbols.remove(action.oldAnnotation)
                        state.symbols[action.newAnnotation] =
                            symbol?.update(action.newAnnotation)?.also { symbolManager.update(it) }
                                ?: symbolManager.create(action.newAnnotation.toSymbolOptions())
                    }
                }
            }
    }

    fun onSymbolClicked(symbol: Symbol): Boolean {
        // Looks the symbol up by reversing the annotation map. A true return marks the click as
        // handled, and false leaves symbols not tracked here to other handlers.
        val annotation = state.symbols.inverse()[symbol]

        if (annotation != null) {
            annotation.loadPlace(null, contentResolver, object : PlaceFactory.PlaceLoadedListener {
                override fun placeLoaded(place: Place) {
                    clickActions.addSelectionMarker(place.location.latLng)
                    clickActions.showPlaceInfo(place)
                }

                override fun placeLoadFailed(e: ExecutionException) = Unit
            })
            return true
        }
        return false
    }
}
