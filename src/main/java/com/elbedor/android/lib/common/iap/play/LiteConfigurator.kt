/*
 * Configures billing for a build that offers both PRO and PREMIUM upgrades. setupProductIds fills
 * ElbedorIAPHandler's static maps: ID_FOR_PRODUCT gives the one SKU to buy for each product, and
 * PRODUCT_FOR_ID maps every known SKU, including price-test and discount variants, back to its
 * product. initDiscounts uses the injected SharedPreferences to hold a one-time flag and, on a
 * fresh install, asks the handler to add intro discounts for both products. The two methods touch
 * separate state and can be called independently.
 */
package com.elbedor.android.lib.common.iap.play

import android.content.Context
import android.content.SharedPreferences

import com.elbedor.android.lib.ElbedorBuildConfig
import com.elbedor.android.lib.common.helpers.PreferenceHelper
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler
import com.elbedor.android.lib.common.iap.ElbedorProduct
import com.elbedor.android.lib.common.iap.discounts.NewInstallationIntroDiscount

class LiteConfigurator(private val iapHandler: ElbedorIAPHandler,
        private val sharedPreferences: SharedPreferences) : IapConfigurator {

    /**
     * Writes into maps shared through ElbedorIAPHandler, so it adds to or overwrites entries left by
     * an earlier configurator.
     */
    override fun setupProductIds() {
        // BASE gets null rather than being absent, so a lookup finds the key but no SKU to buy.
        ElbedorIAPHandler.ID_FOR_PRODUCT[ElbedorProduct.BASE] = null
        ElbedorIAPHandler.ID_FOR_PRODUCT[ElbedorProduct.PRO] = SKU_PRO
        ElbedorIAPHandler.ID_FOR_PRODUCT[ElbedorProduct.PREMIUM] = SKU_PREMIUM

        // Price-test and discount SKUs all resolve to PRO, so a purchase made under any of them is
        // recognised as the same product.
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PRO] = ElbedorProduct.PRO
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PRO_PRICETEST_A] = ElbedorProduct.PRO
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PRO_PRICETEST_B] = ElbedorProduct.PRO
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PRO_DISCOUNT_A] = ElbedorProduct.PRO
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PRO_DISCOUNT_B] = ElbedorProduct.PRO
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PRO_DISCOUNT_C] = ElbedorProduct.PRO

        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_PRICETEST_A] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_PRICETEST_B] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_A] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_B] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_C] = ElbedorProduct.PREMIUM
        ElbedorIAPHandler.PRODUCT_FOR_ID[SKU_PREMIUM_DISCOUNT_D] = ElbedorProduct.PREMIUM
    }

    /**
     * Grants at most once per preferences store: the flag must be unset and the app must first
     * have started on this very build. For example, a first start recorded at version code 12
     * while running 13 gives no discount, and the flag then stays unset.
     */
    override fun initDiscounts(ctx: Context) {
        // check for discounts this instance gets (e.g. initial start)
        if (!sharedPreferences.getBoolean(PlayBillingConstants.PREFERENCE_INTRO_DISCOUNT_GIVEN, false) &&
                PreferenceHelper.getInstance(ctx).firstAppstartVersionCode == ElbedorBuildConfig.getVersionCode()) {
            // The flag is written before the discounts are added; apply() updates the in-memory
            // value at once and saves to disk later, so a later call in the same process already
            // sees true and does not grant again.
            sharedPreferences.edit().putBoolean(PlayBillingConstants.PREFERENCE_INTRO_DISCOUNT_GIVEN, true)
                    .apply()
            iapHandler.addDiscount(NewInstallationIntroDiscount(SKU_PRO_DISCOUNT_A, 7), ctx)
            iapHandler.addDiscount(NewInstallationIntroDiscount(SKU_PREMIUM_DISCOUNT_A, 7), ctx)
        }
    }

    override fun getKey(): ByteArray {
        return "YOUR_KEY_HERE".toByteArray()
    }

    companion object {
        private const val SKU_PRO = "plus"

        private const val SKU_PRO_PRICETEST_A = "pro_test1"
        private const val SKU_PRO_PRICETEST_B = "pro_test2"

        private const val SKU_PRO_DISCOUNT_A = "pro_discount1"
        private const val SKU_PRO_DISCOUNT_B = "pro_discount2"
        private const val SKU_PRO_DISCOUNT_C = "pro_discount3"

        private const val SKU_PREMIUM = "prem"

        private const val SKU_PREMIUM_PRICETEST_A = "prem_test1"
        private const val SKU_PREMIUM_PRICETEST_B = "prem_test2"

        private const val SKU_PREMIUM_DISCOUNT_A = "prem_discount1"
        private const val SKU_PREMIUM_DISCOUNT_B = "prem_discount2"
        private const val SKU_PREMIUM_DISCOUNT_C = "prem_discount3"
        private const val SKU_PREMIUM_DISCOUNT_D = "prem_discount4"
    }
}
