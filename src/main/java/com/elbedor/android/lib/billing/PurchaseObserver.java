/*
 * Abstract base for billing callbacks that also launches the buy page from the activity it is
 * built with. The constructor looks up the activity's startIntentSender by reflection once.
 * startBuyPageActivity calls that method when it was found and otherwise sends the PendingIntent
 * directly. postPurchaseStateChange posts onto the supplied Handler, so onPurchaseStateChange runs
 * on that handler's thread rather than the caller's. Subclasses supply the four abstract
 * callbacks.
 */
package com.elbedor.android.lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.elbedor.android.lib.Logger;

import java.lang.reflect.Method;

public abstract class PurchaseObserver {
    
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        initCompatibilityLayer();
    }

    public Activity getActivity() {
        return mActivity;
    }
    
    /**
     * Parameter types of Activity.startIntentSender(IntentSender, Intent fillInIntent, int
     * flagsMask, int flagsValues, int extraFlags), used for the reflective lookup.
     */
    private static final Class[] START_INTENT_SENDER_SIG = 
        new Class[] { IntentSender.class, Intent.class, int.class, 
                        int.class, int.class };
    
    /**
     * Null when the lookup failed, which sends startBuyPageActivity down the PendingIntent.send
     * path.
     */
    private Method mStartIntentSender;
    /**
     * One argument array reused on every call; all five slots are overwritten before each invoke.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    
    /**
     * getMethod finds public methods, inherited ones included, so any Activity subclass that has
     * startIntentSender resolves here.
     */
    private void initCompatibilityLayer() {
        try {
            mStartIntentSender = mActivity.getClass().
                getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            // startIntentSender is available: start the buy page on the
            // activity stack of the application.
            try {
                // This implements the method call:
                //      mActivity.startIntentSender(pendingIntent.getIntentSender(),
                //              intent, 0, 0, 0);
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // Zero flagsMask, flagsValues and extraFlags leave the intent's flags unchanged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                // Any reflection failure is only logged, including an InvocationTargetException
                // that wraps an error thrown by the target. The direct send below is not tried as
                // a fallback.
                Logger.e("PurchaseObserver.startBuyPageActivity: error starting activity", e);
            }
        } else {
            // startIntentSender is not available: send the pending intent directly.
            try {
                // The intent is merged into the pending intent as fill-in data; a cancelled
                // pending intent is only logged.
                pendingIntent.send(mActivity, 0 /* code */, intent);
            } catch (PendingIntent.CanceledException e) {
                Logger.e("PurchaseObserver.startBuyPageActivity: error starting activity", e);
            }
        }
    }
    
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        
        // The final parameters are captured by the Runnable, so the callback sees the values as
        // they were at the time of posting.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);
}
