package com.elbedor.android.lib.billing;

import android.content.Context;

import com.android.vending.billing.MarketBillingService;
import com.elbedor.android.lib.Logger;

import java.util.HashMap;

/**
 * The app's client of the Market in-app billing v2 service: sends the billing requests and hands
 * the market's answers to ResponseHandler. A request call only says whether the request could be
 * sent; its answer follows later on the main thread.
 */
public class BillingService {

    /** Set when the market cannot be bound or says billing is not supported. */
    public static boolean MARKET_BROKEN = false;

    private Context mContext;
    /**
     * Bound on first use by getService; it stays null while no context is set or binding fails.
     */
    private MarketBillingService mService;
    /** Requests sent and not yet answered, by the market's request id. */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * Must be called before the first request; without a context, every request returns false.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /** Asks whether billing is supported; the answer goes to the observer's onBillingSupported. */
    public boolean checkBillingSupported() {
        MarketBillingService service = getService();
        if (service == null) {
            return false;
        }
        service.checkBillingSupported();
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).send();
    }

    /** Asks the market for the purchases of the account; each comes as a purchase state change. */
    public boolean restoreTransactions() {
        return new RestoreTransactions().send();
    }

    /**
     * Synchronized so two callers cannot bind twice. A failed bind leaves mService null, so the
     * next call tries again.
     */
    private synchronized MarketBillingService getService() {
        if (mService == null) {
            if (mContext == null) {
                Logger.e("BillingService", "no context set, cannot bind to the market");
                return null;
            }
            try {
                mService = MarketBillingService.bind(mContext, new MarketListener());
            } catch (SecurityException e) {
                Logger.e("BillingService", "may not bind to the market", e);
                MARKET_BROKEN = true;
            }
        }
        return mService;
    }

    /** A request whose answer comes later with the request id the market gave it. */
    abstract class BillingRequest {
        /**
         * Stays 0 until send has run.
         */
        private long mRequestId;

        boolean send() {
            MarketBillingService service = getService();
            if (service == null) {
                return false;
            }
            // run and put share the lock that onResponseCode takes, so the listener's remove
            // cannot fall between them and miss the request.
            synchronized (mSentRequests) {
                mRequestId = run(service);
                mSentRequests.put(mRequestId, this);
            }
            return true;
        }

        long getRequestId() {
            return mRequestId;
        }

        abstract long run(MarketBillingService service);

        abstract void responseCodeReceived(Consts.ResponseCode responseCode);
    }

    public class RequestPurchase extends BillingRequest {
        private final String mProductId;
        private final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        long run(MarketBillingService service) {
            return service.requestPurchase(mProductId, mDeveloperPayload);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }

        @Override
        public String toString() {
            return "RequestPurchase[id=" + getRequestId() + ", productId=" + mProductId + "]";
        }
    }

    public class RestoreTransactions extends BillingRequest {
        @Override
        long run(MarketBillingService service) {
            return service.restoreTransactions();
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }

        @Override
        public String toString() {
            return "RestoreTransactions[id=" + getRequestId() + "]";
        }
    }

    /** Turns the market's wire values into the app's codes and states. */
    private class MarketListener implements MarketBillingService.Listener {
        @Override
        public void onBillingSupportedResponse(int responseCode) {
            // Anything but RESULT_OK counts as unsupported and marks the market broken. This
            // includes unknown wire values, which become RESULT_ERROR.
            boolean supported = Consts.ResponseCode.valueOf(responseCode) == Consts.ResponseCode.RESULT_OK;
            if (!supported) {
                MARKET_BROKEN = true;
            }
            ResponseHandler.checkBillingSupportedResponse(supported);
        }

        @Override
        public void onResponseCode(long requestId, int responseCode) {
            BillingRequest request;
            synchronized (mSentRequests) {
                // Removed, not read, so each request gets at most one answer; a repeated id is
                // logged as unknown.
                request = mSentRequests.remove(requestId);
            }
            if (request == null) {
                Logger.w("BillingService", "response for an unknown request " + requestId);
                return;
            }
            request.responseCodeReceived(Consts.ResponseCode.valueOf(responseCode));
        }

        @Override
        public void onPurchaseStateChanged(String productId, int purchaseState, long purchaseTime,
                String developerPayload) {
            // An unknown wire state arrives here as CANCELED, never as PURCHASED.
            ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(purchaseState), productId,
                    purchaseTime, developerPayload);
        }
    }
}
