/*
 * Reads campaign parameters (the five utm values, adjust_reftag and referrer) from a received
 * broadcast and fills each missing value first from the query of the intent's data URI, then from
 * the URL-decoded referrer string. Because each source only fills values that are still null,
 * extras win over the data URI, and the data URI wins over the referrer. The result is logged. A
 * present utm_content is stored as a redeem code in the default shared preferences and announced
 * by a local broadcast. The same intent then goes to Adjust's receiver when an adjust_reftag was
 * found, or to Localytics' receiver otherwise, and finally always to Google Analytics' receiver.
 */
package com.elbedor.android.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.ReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.localytics.android.ReferralReceiver;
import com.elbedor.android.lib.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Extracts the campaign parameters from the extras, the data uri or the referrer of the received intent.
 * Afterwards, the Intent is forwarded to
 * <p>
 * <ul>
 * <li>com.adjust.sdk.ReferrerReceiver (if an adjust_reftag is present)</li>
 * <li>com.localytics.android.ReferralReceiver (otherwise)</li>
 * <li>com.google.android.gms.analytics.CampaignTrackingReceiver</li>
 * </ul>
 * <p>
 */
public class ElbedorCampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v("ElbedorCampaignTrackingReceiver.onReceive", "intent=" + intent);
        // A null intent is neither parsed nor forwarded to any receiver.
        if (intent != null) {
            String utm_source = intent.getStringExtra("utm_source");
            String utm_medium = intent.getStringExtra("utm_medium");
            String utm_term = intent.getStringExtra("utm_term");
            String utm_content = intent.getStringExtra("utm_content");
            String utm_campaign = intent.getStringExtra("utm_campaign");
            String adjust_reftag = intent.getStringExtra("adjust_reftag");
            // The referrer can come from the extras or the data URI, but never from its own
            // decoded contents.
            String referrer = intent.getStringExtra("referrer");

            Uri data = intent.getData();
            if (data != null) {
                // fall back to the query parameters of the intent data
                if (utm_source == null) {
                    utm_source = data.getQueryParameter("utm_source");
                }
                if (utm_medium == null) {
                    utm_medium = data.getQueryParameter("utm_medium");
                }
                if (utm_term == null) {
                    utm_term = data.getQueryParameter("utm_term");
                }
                if (utm_content == null) {
                    utm_content = data.getQueryParameter("utm_content");
                }
                if (utm_campaign == null) {
                    utm_campaign = data.getQueryParameter("utm_campaign");
                }

                if (adjust_reftag == null) {
                    adjust_reftag = data.getQueryParameter("adjust_reftag");
                }

                if (referrer == null) {
                    referrer = data.getQueryParameter("referrer");
                }
            }

            // fall back to the parameters encoded in the referrer
            if (referrer != null) {
                String referrerDecoded = null;
                try {
                    // The referrer usually arrives percent-encoded, so
                    // "utm_source%3Dgoogle%26utm_medium%3Dcpc" decodes to
                    // "utm_source=google&utm_medium=cpc". A malformed escape throws
                    // IllegalArgumentException, which is logged here.
                    referrerDecoded = URLDecoder.decode(referrer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.e("ElbedorCampaignTrackingReceiver.onReceive", "Could not URLDecode referrer", e);
                } catch (IllegalArgumentException e) {
                    Logger.e("ElbedorCampaignTrackingReceiver.onReceive", "Could not URLDecode referrer", e);
                }

                // The "?" prefix turns the decoded pairs into a URI query so getQueryParameter can
                // read them. For example, "?utm_source=google&utm_medium=cpc" yields utm_source
                // "google".
                Uri referrerUri = Uri.parse("?" + referrerDecoded);

                if (utm_source == null) {
                    utm_source = referrerUri.getQueryParameter("utm_source");
                }
                if (utm_medium == null) {
                    utm_medium = referrerUri.getQueryParameter("utm_medium");
                }
                if (utm_term == null) {
                    utm_term = referrerUri.getQueryParameter("utm_term");
                }
                if (utm_content == null) {
                    utm_content = referrerUri.getQueryParameter("utm_content");
                }
                if (utm_campaign == null) {
                    utm_campaign = referrerUri.getQueryParameter("utm_campaign");
                }

                // An adjust_reftag found only in the referrer still routes the intent to Adjust
                // below.
                if (adjust_reftag == null) {
                    adjust_reftag = referrerUri.getQueryParameter("adjust_reftag");
                }
            }

            Logger.i("ElbedorCampaignTrackingReceiver.onReceive", "Extracted parameters: " +
                    "utm_source='" + utm_source + "', " +
                    "utm_medium='" + utm_medium + "', " +
                    "utm_term='" + utm_term + "', " +
                    "utm_content='" + utm_content + "', " +
                    "utm_campaign='" + utm_campaign + "', " +
                    "adjust_reftag='" + adjust_reftag + "'");

            // utm_content is used as the redeem code. commit() writes synchronously, so the stored
            // value is in place before the local broadcast tells listeners to read it.
            if (utm_content != null) {
                Logger.d("ElbedorCampaignTrackingReceiver.onReceive", "Old-school unlock for code '" + utm_content + "'");
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("campaign_reddem_code", utm_content).commit();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("campaign_redeem_code_received"));
            }

            // Exactly one of Adjust or Localytics receives the intent, chosen by whether any
            // source supplied adjust_reftag.
            if (adjust_reftag != null) {
                Logger.d("ElbedorCampaignTrackingReceiver.onReceive", "Forwarding to Adjust");
                // Each receiver is created fresh and called directly with the original intent, not
                // with the values extracted above.
                new ReferrerReceiver().onReceive(context, intent);
            } else {
                Logger.d("ElbedorCampaignTrackingReceiver.onReceive", "Forwarding to Localytics");
                new ReferralReceiver().onReceive(context, intent);
            }

            // last to Google Analytics
            Logger.d("ElbedorCampaignTrackingReceiver.onReceive", "Forwarding to Google Analytics");
            // Google Analytics receives the intent whichever branch ran above.
            new CampaignTrackingReceiver().onReceive(context, intent);
        }
    }

}
