package com.elbedor.android.lib.common.iap;

/** Told by the store's IAPHandler how its setup, inventory queries and purchases went. */
public interface ElbedorIAPListener {

    void onInitializationFinished(boolean success);

    void onInventoryQueryFinished(boolean success);

    void onPurchaseRestored(ElbedorProduct product);

    void onPurchaseCompleted(boolean success, ElbedorProduct product, String productId, String trigger);

    /**
     * messageResId is a string resource with the reason, to be shown to the user.
     */
    void onPurchaseCouldNotBeStarted(int messageResId);
}
