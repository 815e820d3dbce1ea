package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.ContentResolver
import com.google.common.collect.HashBiMap
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.elbedor.android.lib.common.util.nextOrNull
import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.SortedSet
import kotlin.math.sign

class SavedPlaceAnnotationState(private val contentResolver: ContentResolver) {
    /**
     * Ordering by id only is what lets refresh diff the two sets in one linear merge.
     */
    private var annotations: SortedSet<PlaceAnnotation> = sortedSetOf(PLACE_ANNOTATION_COMPARATOR)
    val symbols: HashBiMap<PlaceAnnotation, Symbol> = HashBiMap.create()

    private val mutex = Mutex()

    sealed class Change {
        /**
         * A new annotation has been added
         *
         * @property annotation the annotation added
         */
        data class Add(val annotation: PlaceAnnotation) : Change()

        /**
         * An existing annotation has been updated
         *
         * @property oldAnnotation the annotation before the update
         * @property newAnnotation the annotation after the update
         */
        data class Update(
            val oldAnnotation: PlaceAnnotation,
            val newAnnotation: PlaceAnnotation
        ) : Change()

        /**
         * An existing annotation will be removed
         *
         * @property annotation the annotation removed
         */
        data class Remove(val annotation: PlaceAnnotation) : Change()
    }

    /**
     * Invokes [emit][FlowCollector.emit] for every difference between the stored annotations and the
     * annotations currently available for display, before the stored state is replaced.
     *
     * [emit][FlowCollector.emit] calls can be suspending, however, their order is guaranteed.
     *
     * Concurrent invocations are serialized by a mutex.
     */
    suspend fun refresh(collector: FlowCollector<Change>): Unit = mutex.withLock {
        // Load current map annotations, dropping duplicates by id, sorted by PLACE_ANNOTATION_COMPARATOR
        val newAnnotations = PlaceAnnotation.queryForDisplayOnMap(contentResolver)
            .distinctBy(PlaceAnnotation::id).toSortedSet(PLACE_ANNOTATION_COMPARATOR)

        // Old and new sets are ordered by the same id comparator, so one forward pass over both is
        // a sorted merge. Each id yields at most one change, emitted in ascending id order.
        val comparator = annotations.comparator()
        val iterOld = annotations.iterator()
        val iterNew = newAnnotations.iterator()

        var currentOld = iterOld.nextOrNull()
        var currentNew = iterNew.nextOrNull()
        while (currentOld != null && currentNew != null) {
            // sign folds any comparator result into -1, 0 or 1, so the three branches cover every
            // case.
            when (comparator.compare(currentOld, currentNew).sign) {
                -1 -> {
                    // Remove
                    collector.emit(Change.Remove(currentOld))
                    currentOld = iterOld.nextOrNull()
                }
                // Same id on both sides: equality decides whether anything changed, so an
                // unchanged annotation emits nothing.
                0 -> {
                    // Update
                    if (currentOld != currentNew) {
                        collector.emit(Change.Update(currentOld, currentNew))
                    }
                    currentOld = iterOld.nextOrNull()
                    currentNew = iterNew.nextOrNull()
                }
                1 -> {
                    // Add
                    collector.emit(Change.Add(currentNew))
                    currentNew = iterNew.nextOrNull()
                }
            }
        }
        // The new side ran out first; every remaining old annotation has an id that is no longer
        // present.
        while (currentOld != null) {
            collector.emit(Change.Remove(currentOld))
            currentOld = iterOld.nextOrNull()
        }
        // The old side ran out first; every remaining new annotation is an addition. At most one
        // of these two loops runs.
        while (currentNew != null) {
            collector.emit(Change.Add(currentNew))
            currentNew = iterNew.nextOrNull()
        }
        // State is replaced only after every change has been emitted. If emit throws, the old set
        // stays and the next refresh diffs against it again.
        annotations = newAnnotations
    }

    companion object {
        private val PLACE_ANNOTATION_COMPARATOR =
            Comparator<PlaceAnnotation> { o1, o2 -> compareValues(o1.id, o2.id) }
    }
}

// Every signal from the receiver makes the state emit its current changes.
fun Flow<Unit>.refreshState(state: SavedPlaceAnnotationState): Flow<SavedPlaceAnnotationState.Change> =
    transform { state.refresh(this) }
