/*
 * Shows a buy dialog whose label and button action depend on whether in-app purchase is usable and
 * on a market key read from a properties asset. In-app purchase counts as usable when the map
 * provider has an in-app provider and the billing market isn't flagged broken; the button then
 * starts the purchase. Otherwise the button opens the pro package's page in the store the key
 * names, falling back to a web page when no app handles the store's own link.
 */
package com.elbedor.android.lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.billing.BillingService;
import com.elbedor.android.lib.exceptions.NotAvailableException;
import com.elbedor.android.lib.maps.MapProvider;

import java.util.Properties;

public class InAppPurchaseActivity extends LaunchActivity {

    public void showBuyDialog(int text) {
        boolean inAppPurchaseAllowed = MapProvider.getInstance().getInAppProvider() != null && !BillingService.MARKET_BROKEN;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // todo: hackidyhack: Appstore should be specified by the application at runtime
        Properties props = new Properties();
        String mk = "none";
        try {
            // If the asset can't be read, the key stays "none", which gives the generic store
            // label and no store link.
            props.load(getApplicationContext().getAssets().open("city.properties"));
            mk = props.getProperty("market");
        } catch (Exception ex) {
            mk = "none";
        }
        final String market = mk;


        int openButtonLabel;

        // Keys are matched by substring in a fixed order, so a key naming two stores takes the
        // first one checked; an unknown key such as "none" gets the same generic label as the Play
        // store.
        if (inAppPurchaseAllowed)
            openButtonLabel = MapProvider.getInstance().getInAppProvider().getOpenButtonLabel();
        else if (market.contains("amazon"))
            openButtonLabel = R.string.buy_open_market_amazon;
        else if (market.contains("samsung"))
            openButtonLabel = R.string.buy_open_samsungstore;
        else if (market.contains("play"))
            openButtonLabel = R.string.open_store;
        else // fallback
            openButtonLabel = R.string.open_store;

        // The chosen label is the text resource's format argument, so the message can name the
        // button to press.
        String msg = getString(text, getString(openButtonLabel));

        builder.setMessage(msg);
        builder.setTitle(R.string.buy_plus_title);
        // A final copy lets the anonymous listener read the flag.
        final boolean z = inAppPurchaseAllowed;
        builder.setCancelable(true)
                .setPositiveButton(openButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (z) {
                            try {
                                MapProvider.getInstance().triggerPurchase(InAppPurchaseActivity.this);
                                Logger.track("button", "clicked", "Buy.Store", 0);
                            } catch (NotAvailableException ex) {
                                Logger.d("InAppPurchaseActivity.showBuyDialog", "skipping, in app purchase not available");
                            }

                        } else {
                            // open Appstore
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            PackageManager packageManager = getPackageManager();

                            // Only the Play branch switches to the full package name; the other
                            // stores get this default.
                            String proPackageName = "com.example.citymaps";

                            if (market.contains("play")) {
                                proPackageName = "com.example.citymapsfull";
                                intent.setData(Uri.parse("market://details?id=" + proPackageName));

                                // test if the play store is available
                                // fallback to web play if not
                                if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
                                    intent.setData(Uri.parse("http://market.android.com/details?id=" + proPackageName));
                                }
                            } else if (market.contains("samsung")) {
                                intent.setData(Uri.parse("samsungapps://ProductDetail/" + proPackageName));

                                // test if the samsung store is available
                                // fallback to the web store if not
                                if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
                                    intent.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + proPackageName));
                                }
                            } else if (market.contains("amazon"))
                                intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + proPackageName));

                            // if no store could be determined
                            if (intent.getData() == null) {
                                Logger.e("Appropriate Appstore for this build could not be determined: " + market);
                            } else {
                                // With NEW_TASK the store page starts in its own task rather than
                                // in this app's.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                // The final link is started only if some activity resolves it,
                                // which avoids an unhandled-intent crash when neither the store
                                // app nor a browser is present.
                                if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                                    startActivity(intent);
                                } else {
                                    Logger.e("No app could handle the View intent for " + intent.getDataString());
                                }
                            }
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Logger.track("button", "clicked", "Buy.Cancel", 0);
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        // Tracked under the concrete class name, so each subclass reports its own dialog page.
        Logger.trackPage(this.getClass().getName() + "/buyDialog");
        alert.show();
    }
}
