package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;

import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;

/** A stored discount of a type this version does not know: never valid, but kept as it was read. */
public class UnknownDiscount extends Discount {

    UnknownDiscount() {
    }

    @Override
    boolean internalIsValid() {
        return false;
    }

    @Override
    public boolean willBecomeValid() {
        // True although it is never valid, so it does not count as ended.
        return true;
    }

    @Override
    public String getDescriptionText(Context context, ElbedorIAPHandler iapHandler, String versionForUpsell) {
        return null;
    }

    @Override
    DiscountType getDiscountType() {
        // It has no DiscountType, and its description is null as well.
        return null;
    }
}
