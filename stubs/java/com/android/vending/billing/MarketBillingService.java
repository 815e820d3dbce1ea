package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Android Market (Google Play) in-app billing v2 service, the
 * "com.android.vending.billing.MarketBillingService" behind IMarketBillingService, which Google has
 * shut down. It answers as a market whose account has paid for nothing: billing is supported,
 * restoring transactions finds no purchase, and a purchase request ends cancelled, as nobody can
 * pay here. Only a test's own call to {@link #addOwnedProduct} gives the account a product; after
 * it, restoring reports that product as purchased and a purchase request for it completes.
 * Answers come later on the main looper, as the real service's broadcasts did. Codes are the v2
 * wire values.
 */
public final class MarketBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    public static final int PURCHASE_STATE_PURCHASED = 0;

    /** Receives the market's answers, on the main looper. */
    public interface Listener {
        void onBillingSupportedResponse(int responseCode);

        void onResponseCode(long requestId, int responseCode);

        void onPurchaseStateChanged(String productId, int purchaseState, long purchaseTime,
                String developerPayload);
    }

    /** Product id to purchase time of what the account owns; filled only by tests. */
    private static final Map<String, Long> sOwned = new LinkedHashMap<String, Long>();
    private static long sNextRequestId = 1;

    private final Handler mHandler;
    private final Listener mListener;

    private MarketBillingService(Context context, Listener listener) {
        mHandler = new Handler(context.getMainLooper());
        mListener = listener;
    }

    /** Binds to the market for the given app; answers go to the listener. */
    public static MarketBillingService bind(Context context, Listener listener) {
        return new MarketBillingService(context, listener);
    }

    /** For tests only: the account now owns the product, as if it had been paid for. */
    public static void addOwnedProduct(String productId) {
        synchronized (sOwned) {
            sOwned.put(productId, System.currentTimeMillis());
        }
    }

    public void checkBillingSupported() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onBillingSupportedResponse(RESULT_OK);
            }
        });
    }

    /** Returns the request id that the later response code carries. */
    public long requestPurchase(final String productId, final String developerPayload) {
        final long requestId = nextRequestId();
        final Long purchaseTime;
        synchronized (sOwned) {
            purchaseTime = sOwned.get(productId);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchaseTime == null) {
                    mListener.onResponseCode(requestId, RESULT_USER_CANCELED);
                } else {
                    mListener.onResponseCode(requestId, RESULT_OK);
                    mListener.onPurchaseStateChanged(productId, PURCHASE_STATE_PURCHASED, purchaseTime,
                            developerPayload);
                }
            }
        });
        return requestId;
    }

    /** Returns the request id; the owned products follow as purchase state changes. */
    public long restoreTransactions() {
        final long requestId = nextRequestId();
        final Map<String, Long> owned;
        synchronized (sOwned) {
            owned = new LinkedHashMap<String, Long>(sOwned);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onResponseCode(requestId, RESULT_OK);
                for (Map.Entry<String, Long> e : owned.entrySet()) {
                    mListener.onPurchaseStateChanged(e.getKey(), PURCHASE_STATE_PURCHASED, e.getValue(), null);
                }
            }
        });
        return requestId;
    }

    private static synchronized long nextRequestId() {
        return sNextRequestId++;
    }
}
