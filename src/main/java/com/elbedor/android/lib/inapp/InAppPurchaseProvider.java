/*
 * Lists the billing backends, each paired with a fixed key string.
 */
package com.elbedor.android.lib.inapp;

public enum InAppPurchaseProvider {
    SAMSUNG("en"),
    PLAY("de");

    private final String key;

    private InAppPurchaseProvider(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
