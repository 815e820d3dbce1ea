/*
 * Samsung store billing backend that uses the Plasma library and receives its results as the
 * PlasmaListener. setupBilling works only when given an InAppPurchaseActivity. It then creates the
 * Plasma client, registers this object for callbacks and, on first use, asks for the list of
 * purchased items. Both a finished purchase and a restored list matching the plus product key set
 * the plus package in MapProvider. Each request takes its id from a static counter.
 */
package com.elbedor.android.lib.inapp;

import android.app.Activity;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.InAppPurchaseActivity;
import com.elbedor.android.lib.maps.MapProvider;

import java.util.ArrayList;

public class SamsungInAppProvider implements InAppProvider, PlasmaListener {

    private final static String key = "samsung";

    // TODO configure these keys
    private final static String SAMSUNG_ITEM_GROUP_ID = "YOUR_SAMSUNG_ITEM_GROUP_ID";
    /**
     * Item id compared against the ids returned by purchase and restore callbacks.
     */
    private final static String SAMSUNG_PRODUCT_KEY_PLUS = "000000053395";

    /**
     * Static, so every instance shares one counter; each request takes the current value and then
     * increments it, giving ids 0, 1, 2 and so on.
     */
    private static int transactionId = 0;
    private Plasma plasma;
    /**
     * Set once a purchased-item list has been processed, so later setups skip the query.
     */
    private boolean restored = false;
    private Activity activity;

    public static String getKey() {
        return key;
    }

    @Override
    public void triggerPurchase(Activity activity) {
        Logger.d("SamsungInAppProvider.triggerPurchase");
        // Needs a prior setupBilling with an InAppPurchaseActivity so that plasma is set.
        plasma.requestPurchaseItem(transactionId++, SAMSUNG_PRODUCT_KEY_PLUS);
    }

    @Override
    public synchronized void setupBilling(Activity activity) {
        // Other activity types are skipped and leave any earlier plasma and activity in place.
        if (activity instanceof InAppPurchaseActivity) {
            Logger.d("SamsungInAppProvider.setupBilling", "do setup");
            this.activity = activity;
            plasma = new Plasma(SAMSUNG_ITEM_GROUP_ID, activity);
            plasma.setPlasmaListener(this);

            // query purchased items
            if (!restored) {
                // Asks for items 1 through Integer.MAX_VALUE, meaning the full purchase list.
                plasma.requestPurchasedItemInformationList(transactionId++, 1, Integer.MAX_VALUE);
            }
        } else {
            Logger.d("SamsungInAppProvider.setupBilling", "no billing activity, skip");
        }
    }

    @Override
    public boolean isBillingReady() {
        // Reports not ready in every case, whether or not setup has run.
        return false;
    }

    @Override
    public int getOpenButtonLabel() {
        return R.string.buy_open_samsungstore;
    }

    @Override
    public void onItemInformationListReceived(int transactionId, int statusCode,
                                              ArrayList<ItemInformation> itemInformationList) {
        // not used here
    }

    @Override
    public void onPurchaseItemFinished(int transactionId, int statusCode,
                                       PurchasedItemInformation purchasedItemInformation) {
        Logger.d("SamsungInAppProvider.onPurchaseItemFinished", "statusCode:" + statusCode);
        // Status 0 is handled as success; every other code shows an error with a null message.
        switch (statusCode) {
            case 0:
                if (SAMSUNG_PRODUCT_KEY_PLUS.equals(purchasedItemInformation.getItemId())) {
                    MapProvider.getInstance().setPlusPackage(true);
                    NotificationHelper.showError(R.string.buy_thank_you, activity);
                    // The price is scaled by one million and cut to a long, so 2.5 becomes
                    // 2500000, and the tracking id is "sams" plus the transaction id.
                    Logger.trackPurchase("sams" + Integer.toString(transactionId),
                            (long) (1000000 * purchasedItemInformation.getItemPrice()), SAMSUNG_PRODUCT_KEY_PLUS,
                            purchasedItemInformation.getItemName());
                }
                break;
            default:
                Logger.e("SamsungInAppProvider.onPurchaseItemFinished", "invalid statusCode:" + statusCode);
                NotificationHelper.showError(null, activity);
                break;
        }
    }

    @Override
    public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseTicket) {
        // not used here
    }

    @Override
    public synchronized void onPurchasedItemInformationListReceived(int transactionId, int statusCode,
                                                                    ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
        Logger.d("SamsungInAppProvider.onPurchasedItemInformationListReceived");
        // Restoring is skipped once a list has been processed, or when plus is already active.
        if (!restored && !MapProvider.getInstance().hasPlusPackage()) {
            // A non-zero status changes nothing, so restored stays false and the next setup
            // queries again.
            if (0 == statusCode) {
                if (purchasedItemInformationList != null) {
                    for (PurchasedItemInformation pii : purchasedItemInformationList) {
                        if (SAMSUNG_PRODUCT_KEY_PLUS.equals(pii.getItemId())) {
                            MapProvider.getInstance().setPlusPackage(true);
                            Logger.d("SamsungInAppProvider.onPurchasedItemInformationListReceived", "restored");
                            break;
                        }
                    }
                    // Marked restored even if the plus item was absent, but a null list leaves the
                    // flag false so the query is retried.
                    restored = true;
                } else {
                    Logger.e("SamsungInAppProvider.onPurchasedInformationListReceived", "itemlist was null");
                }
            }
        } else {
            Logger.d("SamsungInAppProvider.onPurchasedItemInformationListReceived",
                    "already restored, or already has plus");
        }
    }
}
