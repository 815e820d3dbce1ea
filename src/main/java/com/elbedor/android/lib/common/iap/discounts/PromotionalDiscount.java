package com.elbedor.android.lib.common.iap.discounts;

/** A promotion for a time span, given to the user through the shared properties. */
public class PromotionalDiscount extends NotValidBeforeOrAfterDiscount {

    /**
     * No other constructor, so the dates can only come from the stored fields.
     */
    PromotionalDiscount() {
    }

    @Override
    DiscountType getDiscountType() {
        return DiscountType.PROMOTIONAL_DISCOUNT;
    }
}
