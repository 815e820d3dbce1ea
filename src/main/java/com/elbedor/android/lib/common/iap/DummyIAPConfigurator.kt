/*
 * Implements IapConfigurator with no effect: setup and discount calls do nothing and getKey
 * returns an empty array.
 */
package com.elbedor.android.lib.common.iap

import android.content.Context

import com.elbedor.android.lib.common.iap.play.IapConfigurator

class DummyIAPConfigurator : IapConfigurator {
    override fun setupProductIds() {

    }

    override fun initDiscounts(ctx: Context) {

    }

    override fun getKey(): ByteArray {
        return byteArrayOf()
    }
}
