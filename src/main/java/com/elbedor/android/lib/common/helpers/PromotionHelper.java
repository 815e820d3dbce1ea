package com.elbedor.android.lib.common.helpers;

import android.app.Activity;
import android.util.Pair;

import com.elbedor.android.lib.activities.RedeemFragment;

import java.util.Locale;

/**
 * Redeems a promotion code, as the redeem screen of the settings does, and tells the listener
 * whether it was redeemed, with the message for the user.
 */
public class PromotionHelper {

    public interface RedeemListener {
        void onRedeemFinished(boolean redeemed, String message);
    }

    public static void redeemCode(Activity activity, RedeemListener listener, String code) {
        // The code is lower-cased with Locale.US and trimmed first, so case and surrounding spaces
        // never matter. A null code throws here.
        Pair<RedeemFragment.RedeemResult, String> result = RedeemFragment.consumeRedeem(activity, code.toLowerCase(Locale.US).trim());
        // Only REDEEM_OK counts as redeemed. Every other result still passes its message on.
        listener.onRedeemFinished(result.first == RedeemFragment.RedeemResult.REDEEM_OK, result.second);
    }
}
