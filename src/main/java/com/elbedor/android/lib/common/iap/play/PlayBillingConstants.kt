package com.elbedor.android.lib.common.iap.play

/**
 * Shared by configurators so they read and write the same preference flag.
 */
object PlayBillingConstants {

    /**
     * The preference that indicates whether the discount for a new installation of the app has already
     * been given.
     */
    const val PREFERENCE_INTRO_DISCOUNT_GIVEN = "intro_discount_given"
}
