package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Samsung Apps' in-app purchase SDK "Plasma" (com.samsungapps.plasma.Plasma), which
 * talked to the Samsung Apps store on the device. It answers as a store whose account has paid for
 * nothing: the list of purchased items is empty and a purchase request ends cancelled, as nobody
 * can pay here. Only a test's own call to {@link #addPurchasedItem} gives the account an item;
 * after it the list holds that item and a purchase request for it completes. Answers come later on
 * the main looper, to the listener set with {@link #setPlasmaListener}.
 */
public class Plasma {

    private static final int STATUS_CODE_SUCCESS = 0;
    private static final int STATUS_CODE_USER_CANCELED = 1;

    /** Item id to item of what the account has bought; filled only by tests. */
    private static final Map<String, PurchasedItemInformation> sPurchased =
            new LinkedHashMap<String, PurchasedItemInformation>();

    private final Handler mHandler;
    private PlasmaListener mListener;

    public Plasma(String itemGroupId, Activity activity) {
        mHandler = new Handler(activity.getMainLooper());
    }

    public void setPlasmaListener(PlasmaListener listener) {
        mListener = listener;
    }

    /** For tests only: the account now owns the item, as if it had been paid for. */
    public static void addPurchasedItem(String itemId, String itemName, double itemPrice) {
        synchronized (sPurchased) {
            sPurchased.put(itemId, new PurchasedItemInformation(itemId, itemName, itemPrice));
        }
    }

    /** Buys an item; the outcome goes to onPurchaseItemFinished. */
    public void requestPurchaseItem(final int transactionId, String itemId) {
        final PurchasedItemInformation item;
        synchronized (sPurchased) {
            item = sPurchased.get(itemId);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (item == null) {
                    mListener.onPurchaseItemFinished(transactionId, STATUS_CODE_USER_CANCELED, null);
                } else {
                    mListener.onPurchaseItemFinished(transactionId, STATUS_CODE_SUCCESS, item);
                }
            }
        });
    }

    /** Lists the bought items numbered startNumber to endNumber (from 1, both included). */
    public void requestPurchasedItemInformationList(final int transactionId, int startNumber, int endNumber) {
        final ArrayList<PurchasedItemInformation> list = new ArrayList<PurchasedItemInformation>();
        synchronized (sPurchased) {
            int number = 0;
            for (PurchasedItemInformation item : sPurchased.values()) {
                number++;
                if (number >= startNumber && number <= endNumber) {
                    list.add(item);
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPurchasedItemInformationListReceived(transactionId, STATUS_CODE_SUCCESS, list);
                }
            }
        });
    }
}
