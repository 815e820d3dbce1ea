/*
 * Stores location lock modes in a Bundle as ordinal Ints, so saved values depend on the order in
 * which the enum constants are declared.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.os.Bundle

enum class LocationLockMode {
    LOCATION_LOCK_OFF,
    LOCATION_LOCK_LOCATION,
    LOCATION_LOCK_ROTATION,
    ;

    companion object {
        @JvmStatic
        fun fromOrdinal(ordinal: Int) = values()[ordinal]
    }
}

fun Bundle?.getLocationLockMode(key: String, defaultValue: LocationLockMode): LocationLockMode =
    if (this != null && containsKey(key)) LocationLockMode.fromOrdinal(getInt(key)) else defaultValue

fun Bundle.setLocationLockMode(key: String, mode: LocationLockMode?) {
    // A null mode removes the key, so a later read returns the caller's default.
    if (mode != null) putInt(key, mode.ordinal) else remove(key)
}
