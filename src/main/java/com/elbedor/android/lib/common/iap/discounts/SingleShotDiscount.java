/*
 * A discount with no time window: it is valid whenever asked, can always become valid, and is
 * described by one fixed string.
 */
package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;

/** The discount of a product id offered once, e.g. by a link that names it. */
public class SingleShotDiscount extends Discount {

    SingleShotDiscount() {
    }

    public SingleShotDiscount(String productId) {
        // The internal id is built from the product id, so each product id has exactly one
        // single-shot id; it has priority 0 and is kept in local preferences.
        super("single_shot_" + productId, productId, 0, StorageType.LOCAL_PREFERENCES);
    }

    @Override
    boolean internalIsValid() {
        return true;
    }

    @Override
    public boolean willBecomeValid() {
        return true;
    }

    @Override
    public String getDescriptionText(Context context, ElbedorIAPHandler iapHandler, String versionForUpsell) {
        return context.getString(R.string.discount_description_single_shot);
    }

    @Override
    DiscountType getDiscountType() {
        return DiscountType.SINGLE_SHOT_DISCOUNT;
    }
}
