/*
 * Declares the location puck's state, meaning its staleness, its lock mode and a toggle for it.
 * LocationActions holds the callbacks for lock-mode changes, staleness and out-of-bounds
 * locations, and the handler is also set up per style.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.location.Location

/**
 * The location puck and the camera's lock on it.
 */
interface LocationComponentHandler : StyleChangeAware {

    interface LocationActions {
        fun locationLockModeChanged(mode: LocationLockMode)
        fun locationStale(stale: Boolean)
        fun locationOutOfBounds(location: Location)
    }

    val locationStale: Boolean

    var locationLockMode: LocationLockMode

    fun toggleLocationLock(): LocationLockMode
}
