package com.samsungapps.plasma;

/**
 * Stand-in for the Samsung Apps Plasma SDK's record of an item the account has bought.
 */
public class PurchasedItemInformation {

    private final String mItemId;
    private final String mItemName;
    private final double mItemPrice;

    PurchasedItemInformation(String itemId, String itemName, double itemPrice) {
        mItemId = itemId;
        mItemName = itemName;
        mItemPrice = itemPrice;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getItemName() {
        return mItemName;
    }

    public double getItemPrice() {
        return mItemPrice;
    }
}
