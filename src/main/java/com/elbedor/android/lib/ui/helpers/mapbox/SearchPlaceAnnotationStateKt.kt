package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

/**
 * Each upstream invocation re-collects the whole upstream inside transform, so state.refresh runs
 * once per element of every nested collection.
 */
fun Flow<SearchPlaceAnnotationInvocation>.refreshState(
    state: SearchPlaceAnnotationState
): Flow<SearchPlaceAnnotationState.Change> {
    // every upstream element starts a new collection of the upstream, refreshing the state per invocation
    return transform {
        this@refreshState.collect { invocation ->
            with(state) { this@transform.refresh(invocation) }
        }
    }
}
