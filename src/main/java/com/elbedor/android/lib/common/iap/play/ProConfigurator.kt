/*
 * Configures billing for a build where only PREMIUM has a SKU to buy: BASE and PRO map to null,
 * and the premium SKU with its price-test and discount variants map back to PREMIUM in
 * ElbedorIAPHandler's shared static maps. initDiscounts adds a single intro discount on the first
 * premium discount SKU, once per preferences store, when the app first started on the current
 * version code. It uses the same PREFERENCE_INTRO_DISCOUNT_GIVEN flag as LiteConfigurator, so if
 * both run against one store, whichever runs first blocks the other's intro grant.
 */
package com.elbedor.android.lib.common.iap.play

import android.content.Context
import android.content.SharedPreferences

import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler
import com.elbedor.android.lib.common.iap.ElbedorProduct
import com.elbedor.android.lib.common.iap.discounts.NewInstallationIntroDiscount

class ProConfigurator(private val iapHandler: ElbedorIAPHandler,
        private val sharedPreferences: SharedPreferences) : IapConfigurator {

    override fun setupProductIds() {
        ElbedorIAPHandler.ID_FOR_PRODUCT[ElbedorProduct.BASE] = null
        // PRO is set to null rather than skipped, so a PRO SKU written earlier by another
        // configurator is cleared here; PRODUCT_FOR_ID entries are only added, never removed.
        ElbedorIAPHandler.ID_FOR_PRODUCT[ElbedorProduct.PRO] = null
        ElbedorIAPHandler.ID_FOR_PRODUCT[ElbedorProduct.PREMIUM] = SKU_PREMIUM

        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_PRICETEST_A] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_PRICETEST_B] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_A] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_B] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_C] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_D] = ElbedorProduct.PREMIUM
    }

    override fun initDiscounts(ctx: Context) {
        // check for discounts this instance gets (e.g. initial start)
        if (!sharedPreferences.getBoolean(PlayBillingConstants.PREFERENCE_INTRO_DISCOUNT_GIVEN, false) &&
                PreferenceHelper.getInstance(ctx).firstAppstartVersionCode == ElbedorBuildConfig.getVersionCode()) {

            // Setting the flag first means a repeated call sees true at once, since apply()
            // updates memory immediately and writes to disk later.
            sharedPreferences.edit().putBoolean(PlayBillingConstants.PREFERENCE_INTRO_DISCOUNT_GIVEN, true)
                    .apply()
            // Only the premium discount SKU is granted; this configuration defines no PRO discount
            // SKU.
            iapHandler.addDiscount(NewInstallationIntroDiscount(SKU_PREMIUM_DISCOUNT_A, 7), ctx)
        }
    }

    override fun getKey(): ByteArray {
        return "YOUR_KEY_HERE".toByteArray()
    }

    companion object {
        private const val SKU_PREMIUM = "prem"

        private const val SKU_PREMIUM_PRICETEST_A = "prem_test1"
        private const val SKU_PREMIUM_PRICETEST_B = "prem_test2"

        private const val SKU_PREMIUM_DISCOUNT_A = "prem_discount1"
        private const val SKU_PREMIUM_DISCOUNT_B = "prem_discount2"
        private const val SKU_PREMIUM_DISCOUNT_C = "prem_discount3"
        private const val SKU_PREMIUM_DISCOUNT_D = "prem_discount4"
    }
}
