package com.elbedor.android.lib.common.iap.play

import android.content.Context

interface IapConfigurator {
    /**
     * Called to setup the product id maps in `ElbedorIAPHandler`.
     */
    fun setupProductIds()

    /**
     * Called when initializing the app to add possible discounts
     *
     * @param ctx the context
     */
    fun initDiscounts(ctx: Context)

    /**
     * Returns the key bytes this configurator supplies to the IAP handler.
     */
    fun getKey(): ByteArray
}
