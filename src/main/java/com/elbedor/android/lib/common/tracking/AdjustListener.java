/*
 * Receives Adjust tracking results and, when a successful response carries a creative value,
 * stores it as a preference and announces it through a local broadcast so other components can
 * pick it up; the listener is a lazily created singleton.
 */
package com.elbedor.android.lib.common.tracking;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.OnFinishedListener;
import com.adjust.sdk.ResponseData;
import com.elbedor.android.lib.Logger;

public class AdjustListener implements OnFinishedListener {
	private static AdjustListener instance = null;
	private Context ctx;

	private AdjustListener(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Only the context from the first call is kept; later calls return the same instance and
	 * ignore their argument.
	 */
	public static AdjustListener getInstance(Context ctx) {
		if(instance == null) instance = new AdjustListener(ctx);

		return instance;
	}

	@Override
	public void onFinishedTracking(ResponseData responseData) {
		Logger.v("AdjustListener.onFinishedTracking("+responseData+")");

		if(responseData!=null && responseData.wasSuccess()) {
			String adjustCreative = responseData.getCreative();

			if(adjustCreative!=null) {
				Logger.d("AdjustListener.onFinishedTracking", "Trying to redeem Adjust Creative '" + adjustCreative + "'");

				// commit() writes synchronously, so the value is stored before the broadcast below
				// goes out.
				PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("campaign_reddem_code", adjustCreative).commit();

				LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("campaign_redeem_code_received"));
			}
		}
	}
}
