/*
 * Shows the buy-pro layout; the buy dialog and store launching come from the parent activity.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;

/**
 * Buy Pro Package
 */
public class BuyProActivity extends InAppPurchaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buypro);
    }

}
