package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

/**
 * Each upstream invocation is passed to state.refresh once, and the resulting changes are
 * emitted downstream.
 */
fun Flow<SearchPlaceAnnotationInvocation>.refreshState(
    state: SearchPlaceAnnotationState
): Flow<SearchPlaceAnnotationState.Change> {
    // every upstream element refreshes the state once for that invocation
    return transform { invocation ->
        with(state) { this@transform.refresh(invocation) }
    }
}
