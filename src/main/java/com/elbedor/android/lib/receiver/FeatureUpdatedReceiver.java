/*
 * Reacts to the feature-updated broadcast by having the user-feature and unlock helpers reload,
 * and ignores every other action.
 */
package com.elbedor.android.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbedor.android.lib.common.helpers.UnlockHelper;
import com.elbedor.android.lib.common.helpers.UserFeatureHelper;

public class FeatureUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch(intent.getAction()) {
            // Only this exact action string triggers work; each helper is fetched through
            // getInstance and refreshed in turn, user features before unlocks.
            case "com.elbedor.android.citymaps2go.FEATURE_UPDATED":
                UserFeatureHelper.getInstance(context).refresh();
                UnlockHelper.getInstance(context).refresh();
                break;
            default:
                // Do nothing
        }
    }
}
