package com.elbedor.android.lib.ui.helpers.mapbox

enum class LocationLockMode {
    LOCATION_LOCK_OFF,
    LOCATION_LOCK_LOCATION,
    LOCATION_LOCK_ROTATION,
    ;

    companion object {
        /**
         * Maps back by declaration order; out-of-range ordinals throw.
         */
        @JvmStatic
        fun fromOrdinal(ordinal: Int) = values()[ordinal]
    }
}
