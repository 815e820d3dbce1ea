package com.samsungapps.plasma;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung Apps Plasma SDK's listener interface: the store's answers to the
 * requests made through {@link Plasma}. A status code of 0 means success.
 */
public interface PlasmaListener {

    void onItemInformationListReceived(int transactionId, int statusCode,
            ArrayList<ItemInformation> itemInformationList);

    void onPurchaseItemFinished(int transactionId, int statusCode,
            PurchasedItemInformation purchasedItemInformation);

    void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket);

    void onPurchasedItemInformationListReceived(int transactionId, int statusCode,
            ArrayList<PurchasedItemInformation> purchasedItemInformationList);
}
