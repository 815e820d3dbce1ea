/*
 * Compares a refreshed list of search place annotations with the previous one and emits Clear,
 * Add, Update or Remove changes into the collecting flow. Annotations are ordered and matched only
 * by annotation uniqueId. A mutex serializes refreshes, so each comparison runs against the set
 * that the previous refresh stored.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import com.google.common.collect.HashBiMap
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.elbedor.android.lib.common.util.nextOrNull
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.SortedSet

class SearchPlaceAnnotationState {

    sealed class Change {
        object Clear : Change()
        data class Add(val annotation: SearchPlaceAnnotation) : Change()
        data class Update(val oldAnnotation: SearchPlaceAnnotation, val newAnnotation: SearchPlaceAnnotation) : Change()
        data class Remove(val annotation: SearchPlaceAnnotation) : Change()
    }

    private var annotations: SortedSet<SearchPlaceAnnotation> = sortedSetOf<SearchPlaceAnnotation>(PLACE_ANNOTATION_COMPARATOR)

    val symbols = HashBiMap.create<SearchPlaceAnnotation, Symbol>()

    private val mutex = Mutex()

    suspend fun FlowCollector<in Change>.refresh(invocation: SearchPlaceAnnotationInvocation) {
        mutex.withLock {
            // Duplicate uniqueIds keep only their first occurrence.
            val newAnnotations = invocation.annotations.map { SearchPlaceAnnotation(invocation.mapId, it) }
                .distinctBy { it.annotation.uniqueId }
                .toSortedSet(PLACE_ANNOTATION_COMPARATOR)

            // Empty input emits one Clear instead of a Remove for each annotation, and the stored
            // set still becomes empty.
            if (newAnnotations.isEmpty()) {
                emit(Change.Clear)
            } else {
                // Walk both sorted sets in parallel and emit the differences between them
                val existingIter = annotations.iterator()
                val newIter = newAnnotations.iterator()
                var existingIterNext = existingIter.nextOrNull()
                var newIterNext = newIter.nextOrNull()

                while (existingIterNext != null && newIterNext != null) {
                    val compare = PLACE_ANNOTATION_COMPARATOR.compare(existingIterNext, newIterNext)
                    // A smaller existing key has no counterpart in the new set. For example, with
                    // existing ids {1,3} and new ids {2,3}: 1<2 emits Remove(1), 3>2 emits Add(2),
                    // and 3==3 emits Update only if the two annotations are unequal.
                    if (compare < 0) {
                        emit(Change.Remove(existingIterNext))
                        existingIterNext = existingIter.nextOrNull()
                    } else if (compare == 0) {
                        // Same uniqueId but unequal annotations emit Update, and equal ones emit
                        // nothing.
                        if (existingIterNext != newIterNext) {
                            emit(Change.Update(existingIterNext, newIterNext))
                        }
                        existingIterNext = existingIter.nextOrNull()
                        newIterNext = newIter.nextOrNull()
                    } else {
                        emit(Change.Add(newIterNext))
                        newIterNext = newIter.nextOrNull()
                    }
                }

                // Whatever remains on one side after the other side runs out is all removals or
                // all additions.
                while(existingIterNext != null) {
                    emit(Change.Remove(existingIterNext))
                    existingIterNext = existingIter.nextOrNull()
                }

                while (newIterNext != null) {
                    emit(Change.Add(newIterNext))
                    newIterNext = newIter.nextOrNull()
                }
            }

            // If an emit throws, this line is never reached, so the old set is kept.
            annotations = newAnnotations
        }
    }

    companion object {
        private val PLACE_ANNOTATION_COMPARATOR =
            compareBy<SearchPlaceAnnotation> { it.annotation.uniqueId }
    }
}
