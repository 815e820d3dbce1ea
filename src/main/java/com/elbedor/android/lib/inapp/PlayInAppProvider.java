/*
 * Google Play billing backend built on the app's BillingService and PurchaseObserver classes.
 * setupBilling must run before a purchase can work. It creates the Handler, observer and service,
 * registers the observer with ResponseHandler, checks billing support and may restore past
 * transactions. triggerPurchase asks the service for the "plus" product. The inner observer turns
 * a PURCHASED callback for that product into the plus package flag in MapProvider and shows a
 * thank-you message.
 */
package com.elbedor.android.lib.inapp;

import android.app.Activity;
import android.os.Handler;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.billing.BillingService;
import com.elbedor.android.lib.billing.Consts;
import com.elbedor.android.lib.billing.PurchaseObserver;
import com.elbedor.android.lib.billing.ResponseHandler;
import com.elbedor.android.lib.maps.MapProvider;

public class PlayInAppProvider implements InAppProvider {

    private static final String key = "play";
    private BillingService mBillingService;
    private Handler mHandler;
    private ElbedorPurchaseObserver mPurchaseObserver;
    /**
     * This one static field is used both to request the purchase and to match purchase callbacks,
     * so changing it affects both.
     */
    public static String CONF_PLAYSTORE_PRODUCTID_PLUS = "plus";

    public static String getKey() {
        return key;
    }

    @Override
    public void triggerPurchase(Activity activity) {
        Logger.d("BuyProFragment.onBuyClick");
        // The service stays null until setupBilling has run; a purchase attempted before that is
        // only logged.
        BillingService service = getBillingService();
        if (service == null) {
            Logger.e("BuyProFragment.triggerPurchase", "billing service was null!");
        } else {
            service.requestPurchase(CONF_PLAYSTORE_PRODUCTID_PLUS, null);
        }
    }

    @Override
    public synchronized void setupBilling(Activity activity) {
        Logger.d("PlayInappProvider.setupBilling");
        if (isBillingReady()) {
            Logger.d("PlayInappProvider.setupBilling", "already set up");
        } else {
            // A Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the UI thread.
            mHandler = new Handler();
            mPurchaseObserver = new ElbedorPurchaseObserver(mHandler, activity);
            mBillingService = new BillingService();
            // The service gets its context from the MapProvider singleton, not from the activity
            // passed in.
            mBillingService.setContext(MapProvider.getInstance().getContext());

            // The observer is registered before the support check and the restore request, so
            // their results can reach it.
            ResponseHandler.register(mPurchaseObserver);

            // Check if billing is supported.
            if (!mBillingService.checkBillingSupported()) {
                Logger.e("PlayInAppProvider: Billing is not supported?!");
            } else {
                Logger.d("PlayInAppProvider: Billing is supported :-)");
            }
            // restore transactions only while no maps are downloaded
            if (MapProvider.getInstance().countDownloadedMaps() == 0) {
                mBillingService.restoreTransactions();
            }
        }
    }

    public BillingService getBillingService() {
        return mBillingService;
    }

    @Override
    public boolean isBillingReady() {
        // Readiness means setupBilling has run, because mHandler is assigned first there and is
        // never cleared.
        return mHandler != null;
    }

    @Override
    public int getOpenButtonLabel() {
        return R.string.open_store;
    }

    private class ElbedorPurchaseObserver extends PurchaseObserver {
        public ElbedorPurchaseObserver(Handler mHandler, Activity activity) {
            super(activity, mHandler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // TODO: handle following calls on screen, disable buy button (maybe)
            Logger.v("PlayInAppProvider: onBillingSupported:" + supported);
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
                                          String developerPayload) {
            Logger.v("PlayInAppProvider: onPurchaseStateChange - itemId:" + itemId + ",state:"
                    + purchaseState.toString());
            // Only a PURCHASED state for the matching product id unlocks plus; every other state
            // is only logged.
            if (purchaseState == Consts.PurchaseState.PURCHASED && CONF_PLAYSTORE_PRODUCTID_PLUS.equals(itemId)) {
                MapProvider.getInstance().setPlusPackage(true);
                // showError is used here to display the thank-you message.
                NotificationHelper.showError(R.string.buy_thank_you, getActivity());
            }
            Logger.log("purchaseStateChanged", purchaseState.name());
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Logger.d("PlayInAppProvider.onRequestPurchaseResponse - request:" + request.toString() + ",response:"
                    + responseCode.toString());
            Logger.log("purchaseResponse", responseCode.name());
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            Logger.d("PlayInAppProvider: onRestoreTransactionsResponse");
        }
    }
}
