/*
 * Reports an in-app purchase as a tracking event that carries a lifetime value (LTV) looked up
 * from a remote JSON document. sendLocalyticsEventWithLTV starts an AsyncTask whose doInBackground
 * downloads LTV_URL off the main thread. onPostExecute then passes the text to sendLocalyticsEvent
 * on the main thread. That method parses the JSON, picks the LTV for the store, gathers price data
 * from ElbedorIAPHandler and tags one event to all targets. A failed download, an empty body or a
 * JSON error each drops the event.
 */
package com.elbedor.android.lib.common.helpers;

import android.os.AsyncTask;

import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LTVHelper {

    /** The lifetime values of a purchase per store (a setting, pointed elsewhere by tests). */
    public static String LTV_URL = "http://assets.example/ltv.json";

    private static void sendLocalyticsEvent(String storeName, String sku, String trigger, String campaign, String ltvJson) {
        Logger.d("LTVHelper", "sendLocalyticsEvent: " + storeName +", ltvJson: " + ltvJson);
        // A null or empty string means the download failed or returned nothing, so no event is
        // sent at all.
        if (ltvJson != null && !ltvJson.isEmpty()) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(ltvJson);

                Map<String, Object> attributes = new HashMap<>();
                attributes.put("in_app_purchase_name", sku);
                attributes.put("app_store", storeName);
                attributes.put("in_app_purchase_completion_state", "Purchased");
                attributes.put("trigger", trigger);
                // ltv stays 0 and price and currency stay null when there is no IAP handler; ltv
                // also stays 0 for any store other than play or samsung.
                long ltv = 0;
                Float price = null;
                String currency = null;
                ElbedorIAPHandler entireWorldIAPHandler = ElbedorIAPHandler.getInstance();
                if (entireWorldIAPHandler != null) {
                    attributes.put("price", entireWorldIAPHandler.getPrice(sku));
                    if ("play".equals(storeName)) {
                        // getLong throws JSONException if the key is missing or not numeric, and
                        // the catch below then skips the whole event.
                        ltv = jsonObject.getLong("Android_play_IAP");
                    } else if ("samsung".equals(storeName)) {
                        ltv = jsonObject.getLong("Android_samsung_IAP");
                    }
                    price = entireWorldIAPHandler.getPriceAmount(sku);
                    currency = entireWorldIAPHandler.getPriceCurrencyCode(sku);
                }
                if ("deep_link".equals(trigger)) {
                    attributes.put("campaign", campaign);
                }
                // The Float is widened to a double; a null price stays null, and the key is still
                // added because HashMap accepts null values.
                attributes.put("price_value", price != null ? price.doubleValue() : null);
                attributes.put("currency", currency);
                TrackingManager.getInstance().tagEventWithTargetAndLTV(TrackingManager.TrackingTarget.ALL, "In_app_purchase", ltv, attributes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void sendLocalyticsEventWithLTV(String storeName, String sku, String trigger, String campaign) {
        // Each call builds a new task because an AsyncTask instance can be executed only once.
        new LTVPlayIAP(storeName, sku, trigger, campaign).execute();
    }

    /**
     * Carries the purchase details from the caller to onPostExecute, so subclasses only have to
     * supply the download in doInBackground.
     */
    private static abstract class LTVAsyncTask extends AsyncTask<String, String, String> {

        String storeName, sku, trigger, campaign;

        private LTVAsyncTask(String storeName, String sku, String trigger, String campaign) {
            super();

            this.storeName = storeName;
            this.sku = sku;
            this.trigger = trigger;
            this.campaign = campaign;
        }

        @Override
        protected void onPostExecute(String ltvJson) {
            super.onPostExecute(ltvJson);
            LTVHelper.sendLocalyticsEvent(storeName, sku, trigger, campaign, ltvJson);
        }
    }

    private static class LTVPlayIAP extends LTVAsyncTask {

        private LTVPlayIAP(String storeName, String sku, String trigger, String campaign) {
            super(storeName, sku, trigger, campaign);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The static field is read when the task runs, so any value assigned to LTV_URL before
            // then is the one used.
            String url = LTV_URL;
            String ltvJson = null;
            if (url != null) {
                try {
                    ltvJson = FileHelper.getUrlContentAsString(new URL(url));
                    // An empty body falls through to return null, which sendLocalyticsEvent treats
                    // as no data.
                    if (!ltvJson.isEmpty()) {
                        return ltvJson;
                    }
                } catch (IOException e) {
                    Logger.e("LTVPlayIap.doInBackground", "Could not download ltv json", e);
                }
            }
            return null;
        }
    }

}
