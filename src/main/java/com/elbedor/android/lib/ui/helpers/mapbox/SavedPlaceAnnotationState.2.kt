package com.elbedor.android.lib.ui.helpers.mapbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

// Every signal from the receiver makes the state emit its current changes.
fun Flow<Unit>.refreshState(state: SavedPlaceAnnotationState): Flow<SavedPlaceAnnotationState.Change> =
    transform { state.refresh(this) }
