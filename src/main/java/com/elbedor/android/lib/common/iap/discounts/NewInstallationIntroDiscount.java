package com.elbedor.android.lib.common.iap.discounts;

import java.util.Date;

/** The discount that a new installation gets for its first days, kept on this device. */
public class NewInstallationIntroDiscount extends NotValidBeforeOrAfterDiscount {

    NewInstallationIntroDiscount() {
    }

    /**
     * Valid from now for days × 24 h. The long factor keeps the product out of int range. For
     * example, 30 days is 2 592 000 000 ms, more than Integer.MAX_VALUE. The id depends only on
     * the product.
     */
    public NewInstallationIntroDiscount(String productId, int days) {
        super("new_installation_intro_" + productId, productId, 0, StorageType.LOCAL_PREFERENCES,
                new Date(), new Date(System.currentTimeMillis() + days * 24L * 60 * 60 * 1000));
    }

    @Override
    DiscountType getDiscountType() {
        return DiscountType.NEW_INSTALLATION_INTRO_DISCOUNT;
    }
}
