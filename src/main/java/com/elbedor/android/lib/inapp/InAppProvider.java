/*
 * Common contract that each in-app billing backend implements.
 */
package com.elbedor.android.lib.inapp;

import android.app.Activity;

public interface InAppProvider {
    void triggerPurchase(Activity activity);

    void setupBilling(Activity activity);

    boolean isBillingReady();

    int getOpenButtonLabel();
}
