package com.elbedor.android.lib.billing;

/**
 * Hands the billing answers that BillingService receives to the registered PurchaseObserver.
 * Purchase state changes go through the observer's handler; the other answers are called directly
 * (they already arrive on the main thread).
 */
public class ResponseHandler {

    /**
     * One observer for the whole process. While it is null, answers are dropped, not kept.
     */
    private static PurchaseObserver sPurchaseObserver;

    /** The observer that gets the answers from now on; replaces any earlier one. */
    public static synchronized void register(PurchaseObserver observer) {
        // Synchronized with the dispatch methods, so an observer is never swapped in the middle of
        // a call.
        sPurchaseObserver = observer;
    }

    static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload) {
        if (sPurchaseObserver != null) {
            // managed items are bought once, so the quantity is always 1
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
                    developerPayload);
        }
    }

    /**
     * The overload is picked by the request's static type in each subclass's responseCodeReceived.
     */
    static synchronized void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }
}
