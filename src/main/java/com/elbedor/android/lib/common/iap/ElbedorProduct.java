package com.elbedor.android.lib.common.iap;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.hub.entities.HubUserProperty;

/**
 * The app's products, each including the ones before it. A product is unlocked when the build comes
 * with it or a purchase of it (or of a greater one) is stored in the user's properties.
 */
public enum ElbedorProduct {
    /**
     * Order matters: isUnlocked compares ordinals, and a greater ordinal includes every product
     * before it. A new product goes after the ones it includes.
     */
    BASE(R.string.product_base),
    PRO(R.string.product_pro),
    PREMIUM(R.string.product_premium);

    /** The full app of the store, sold there for those who cannot buy PRO in this one. */
    private static final String PRO_APPLICATION_ID = "com.example.citymapsfull";

    private final int nameResId;

    ElbedorProduct(int nameResId) {
        this.nameResId = nameResId;
    }

    public int getNameResId() {
        return nameResId;
    }

    private String getPropertyKey() {
        return "ANDROID_IAP_PRODUCT_" + name();
    }

    public boolean isUnlocked() {
        return isUnlocked(UserPropertyManager.getInstance());
    }

    public boolean isUnlocked(UserPropertyManager userPropertyManager) {
        // A build that comes with a product unlocks it and every lesser one. For example, a PRO
        // build unlocks BASE.
        if (ElbedorBuildConfig.getFactoryProduct().ordinal() >= ordinal()) {
            return true;
        }
        // A stored purchase of this product or of any greater one unlocks it. For example, a
        // stored PREMIUM unlocks PRO.
        for (ElbedorProduct product : values()) {
            if (product.ordinal() >= ordinal() && userPropertyManager.has(product.getPropertyKey())) {
                return true;
            }
        }
        return false;
    }

    public void unlock(LocalBroadcastManager localBroadcastManager) {
        // Stored with the value 1. isUnlocked only checks that the key exists.
        UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty(getPropertyKey(), 1L));
        localBroadcastManager.sendBroadcast(new Intent("ELBEDOR_PRODUCT_CHANGED"));
    }

    /** Whether there is a way to get this product: buying it here or the app that comes with it. */
    public boolean isAvailable() {
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        // With no handler yet, only an upsell app can make the product available.
        return (iapHandler != null && iapHandler.isProductAvailableForPurchase(this)) || getUpsellApplicationId() != null;
    }

    /** The app that comes with this product, for stores where it cannot be bought in this one. */
    public String getUpsellApplicationId() {
        switch (this) {
            case BASE:
                return ElbedorBuildConfig.getGuideUpsellApplicationId();
            case PRO:
                return PRO_APPLICATION_ID;
            // PREMIUM has no upsell app, so it is available only when the handler sells it.
            default:
                return null;
        }
    }
}
