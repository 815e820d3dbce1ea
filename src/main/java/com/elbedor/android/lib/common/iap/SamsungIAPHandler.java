/*
 * Connects the app's purchase flow to the Samsung in-app purchase helper and reports results to
 * one ElbedorIAPListener. The constructor picks a product-id configurator by build flavor, fills
 * the shared id tables and refuses to finish on a non-samsung store build. Price lookup runs from
 * queryInventory into the onGetItem callback. A purchase first records its trigger, campaign and
 * pending product id and queries the inbox; onGetItemInbox unlocks owned items and then starts
 * payment for the pending id if it is still locked, and onPayment unlocks, tracks and reports the
 * outcome.
 */
package com.elbedor.android.lib.common.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.iap.discounts.NewInstallationIntroDiscount;
import com.elbedor.android.lib.common.iap.play.IapConfigurator;
import com.elbedor.android.lib.common.iap.samsung.helper.SamsungIapHelper;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetInboxListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnGetItemListener;
import com.elbedor.android.lib.common.iap.samsung.listener.OnPaymentListener;
import com.elbedor.android.lib.common.iap.samsung.vo.ErrorVo;
import com.elbedor.android.lib.common.iap.samsung.vo.InboxVo;
import com.elbedor.android.lib.common.iap.samsung.vo.ItemVo;
import com.elbedor.android.lib.common.iap.samsung.vo.PurchaseVo;
import com.elbedor.android.lib.common.tracking.TrackingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class SamsungIAPHandler extends ElbedorIAPHandler implements OnPaymentListener, OnGetItemListener, OnGetInboxListener {
    /**
     * Passed unchanged to both SamsungIapHelper.getInstance and getItemList.
     */
    private static final int MODE = 0;

    private final SamsungIapHelper vendorIapHelper;

    private ElbedorIAPListener listener;
    private String lastPurchaseTrigger;
    private String lastPurchaseCampaign;
    /**
     * Set by purchase and read in onGetItemInbox, which clears it before posting the payment so a
     * later inbox callback cannot start the same payment again.
     */
    private String productIdToPurchaseAfterInboxQuery = null;
    private static final String PREFERENCE_INTRO_DISCOUNT_GIVEN = "intro_discount_given";
    private IapConfigurator iapConfigurator;

    SamsungIAPHandler(CityMaps2GoApplication application, ElbedorIAPListener listener) {
        super(application);

        // Only the "lite" flavor gets the Samsung SKU table below; every other flavor uses
        // DummyIAPConfigurator.
        if ("lite".equals(ElbedorBuildConfig.getFlavorVersion())) {
            iapConfigurator = new LiteConfigurator();
        } else {
            iapConfigurator = new DummyIAPConfigurator();
        }

        // Must run before the next line, because ALL_KNOWN_PRODUCT_IDS is copied from the keys
        // that setupProductIds has just put into PRODUCT_FOR_ID.
        iapConfigurator.setupProductIds();

        ALL_KNOWN_PRODUCT_IDS.addAll(PRODUCT_FOR_ID.keySet());

        setListenerPrivate(listener);
        // On a wrong store the listener still hears a failed initialization before the exception,
        // and vendorIapHelper is never assigned because the throw comes first.
        if (!"samsung".equals(ElbedorBuildConfig.getIapStore())) {
            if (listener != null) {
                listener.onInitializationFinished(false);
            }
            throw new RuntimeException("Cannot initialize the SamsungIAPHandler on a non-samsung build!");
        }

        this.vendorIapHelper = SamsungIapHelper.getInstance(application, MODE);

        if (listener != null) {
            listener.onInitializationFinished(true);
        }
    }

    @Override
    void initDiscounts(Context context) {
        super.initDiscounts(context);

        iapConfigurator.initDiscounts(context);
    }

    @Override
    public void setListenerPrivate(ElbedorIAPListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing here is delivered through activity results; the helper reports back through the
        // listener interfaces this class implements.
        return false;
    }

    @Override
    public void queryInventory() {
        PackageManager packageManager = CityMaps2GoApplication.get().getPackageManager();
        try {
            // Get Package Info
            PackageInfo packageInfo = packageManager.getPackageInfo("com.sec.android.app.billing", 0);
            // Prices are requested only when the billing package is installed with a version code
            // of at least 400000000; a missing package or an older one falls through to a failed
            // inventory report.
            if (packageInfo.versionCode >= 400000000) {
                // The result arrives in onGetItem because this handler is passed as the listener.
                vendorIapHelper.getItemList(1, ALL_KNOWN_PRODUCT_IDS.size(), "10", MODE, this, false);
                return;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (listener != null) {
            listener.onInventoryQueryFinished(false);
        }
    }

    @Override
    public void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> arrayList) {
        boolean inventoryQuerySuccessful;
        // Error code 0 counts as success; a null ErrorVo or any other code is reported as a failed
        // query.
        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                Logger.i("SamsungIAPHandler.onGetItem", "Success");

                if (arrayList != null) {
                    // Indexing by item id lets each known product id be looked up once; if the
                    // store returns an id twice, the last entry wins.
                    Map<String, ItemVo> items = new HashMap<String, ItemVo>();
                    for (ItemVo item : arrayList) {
                        items.put(item.getItemId(), item);
                    }

                    // Returned items that are not known ids are ignored, and known ids the store
                    // did not return keep whatever price they already had.
                    for (String productId : ALL_KNOWN_PRODUCT_IDS) {
                        ItemVo item = items.get(productId);
                        if (item != null) {
                            // A null item price is passed on as a null float rather than skipped,
                            // so the price string and currency are still stored.
                            setPriceForProductId(productId, item.getItemPriceString(), item.getItemPrice() != null ? item.getItemPrice().floatValue() : null, item.getCurrencyCode());
                        }
                    }
                }

                inventoryQuerySuccessful = true;
            } else {
                Logger.e("SamsungIAPHandler.onGetItem", "Failure: " + errorVo.dump());
                inventoryQuerySuccessful = false;
            }
        } else {
            Logger.e("SamsungIAPHandler.onGetItem", "Failure: null");
            inventoryQuerySuccessful = false;
        }
        if (listener != null) {
            listener.onInventoryQueryFinished(inventoryQuerySuccessful);
        }
    }

    @Override
    public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> arrayList) {
        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                Logger.i("SamsungIAPHandler.onGetItemInbox", "Success");

                if (arrayList != null) {
                    for (InboxVo inbox : arrayList) {
                        // Discount SKUs resolve to the same product as the base SKU, so owning any
                        // of them restores that product.
                        ElbedorProduct product = getProductForId(inbox.getItemId());
                        if (product == null) {
                            Logger.e("SamsungIAPHandler.onGetItemInbox", "Could not redeem purchase with ProductId '" + inbox.getItemId() + "'");
                        } else {
                            // Skipping already unlocked products keeps a repeated inbox query from
                            // tracking or reporting the same restore twice.
                            if (product.isUnlocked()) {
                                Logger.e("SamsungIAPHandler.onGetItemInbox", "Ignoring already redeeemed purchase with ProductId '" + inbox.getItemId() + "'");
                            } else {
                                Logger.i("SamsungIAPHandler.onGetItemInbox", "Redeeming purchase with ProductId '" + inbox.getItemId() + "'");
                                trackPurchase(inbox.getItemId(), true, true, null, null, null);
                                product.unlock(localBroadcastManager);
                                if (listener != null) {
                                    listener.onPurchaseRestored(product);
                                }
                            }
                        }
                    }
                }
            } else {
                Logger.e("SamsungIAPHandler.onGetItemInbox", "Failure: " + errorVo.dump());
            }
        } else {
            Logger.e("SamsungIAPHandler.onGetItemInbox", "Failure: null");
        }
        // This runs whether or not the inbox query succeeded, so a failed inbox lookup still
        // proceeds to payment; a product that the inbox has just unlocked is not bought again.
        if (productIdToPurchaseAfterInboxQuery != null && !getProductForId(productIdToPurchaseAfterInboxQuery).isUnlocked()) {
            final String productId = productIdToPurchaseAfterInboxQuery;
            productIdToPurchaseAfterInboxQuery = null;
            // Posting to a new Handler starts the payment in a later message on the current
            // thread's looper instead of inside this callback.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    vendorIapHelper.startPayment(productId, true, SamsungIAPHandler.this);
                }
            });
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // A null PurchaseVo or an id with no mapped product leaves product null, which the success
        // branch below treats as an unprocessable purchase.
        String productId = purchaseVo != null ? purchaseVo.getItemId() : null;
        ElbedorProduct product = productId != null ? getProductForId(productId) : null;

        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                Logger.d("SamsungIAPHandler", "onPayment: " + purchaseVo);
                if (purchaseVo == null || product == null) {
                    String message = "Could not process purchase with ProductId '" + productId + "'";
                    Logger.e("SamsungIAPHandler.onPayment", message);
                    TrackingManager.getInstance().logException(new Exception(message));
                    trackPurchase(productId, false, false, message, lastPurchaseTrigger, lastPurchaseCampaign);
                } else {
                    Logger.i("SamsungIAPHandler.onPayment", "1 Purchase successful.");
                    trackPurchase(productId, false, true, null, lastPurchaseTrigger, lastPurchaseCampaign);
                    product.unlock(localBroadcastManager);
                }
            } else if (errorVo.getErrorCode() == -1003) {
                Logger.i("SamsungIAPHandler.onPayment", "Item already owned, launching inventory query");
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        vendorIapHelper.getItemInboxList(TextUtils.join(",", ALL_KNOWN_PRODUCT_IDS), SamsungIAPHandler.this, false);
                    }
                });
            } else {
                String message = "Failure: " + errorVo.dump();
                Logger.e("SamsungIAPHandler.onPayment", message);
                TrackingManager.getInstance().logException(new Exception(message));
                trackPurchase(productId, false, false, message, lastPurchaseTrigger, lastPurchaseCampaign);
            }
        } else {
            Logger.e("SamsungIAPHandler.onPayment", "Failure: null");
            TrackingManager.getInstance().logException(new Exception("Failure: null"));
            trackPurchase(productId, false, false, "Failure: null", lastPurchaseTrigger, lastPurchaseCampaign);
        }
        if (listener != null) {
            // Codes 0 and -1003 are both reported as success; for example, code 0 with an unknown
            // item id reports true with a null product and that id.
            listener.onPurchaseCompleted(errorVo != null && (errorVo.getErrorCode() == 0 || errorVo.getErrorCode() == -1003), product, productId, lastPurchaseTrigger);
        }

        // Cleared after every payment callback so the next purchase does not inherit this one's
        // tracking values.
        lastPurchaseTrigger = null;
        lastPurchaseCampaign = null;
    }

    @Override
    public void purchase(Activity context, final String productId, final String trigger, final String campaignCode) {
        Logger.v("SamsungIAPHandler", "purchase(" + productId + "," + trigger + "," + campaignCode + ")");
        // Returns without any listener callback, so callers get no completion event for a null
        // product id.
        if (productId == null || vendorIapHelper == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();

        try {
            // Get Package Info
            PackageInfo packageInfo = packageManager.getPackageInfo("com.sec.android.app.billing", 0);
            // Same billing version threshold as queryInventory; only a new enough billing package
            // gets the purchase state recorded.
            if (packageInfo.versionCode >= 400000000) {
                lastPurchaseTrigger = trigger;
                lastPurchaseCampaign = campaignCode;
                // Consumed by onGetItemInbox, which starts the actual payment once the inbox has
                // been checked.
                productIdToPurchaseAfterInboxQuery = productId;
                trackVendorIapLaunched(productId, trigger, campaignCode);

                // First query the inbox to prevent duplicate purchases
                vendorIapHelper.getItemInboxList(TextUtils.join(",", ALL_KNOWN_PRODUCT_IDS), this, false);
                return;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Posted so the listener hears about the outdated billing app only after purchase has
        // returned: first the message, then a failed completion with the original trigger.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPurchaseCouldNotBeStarted(R.string.samsung_billing_outdated);
                    listener.onPurchaseCompleted(false, getProductForId(productId), productId, trigger);
                }
            }
        });
    }

    @Override
    public void consumeAllPurchases() {
    }

    @Override
    public String getStoreName() {
        return "samsung";
    }

    /**
     * Several discount SKUs map to the same product, so buying any of them unlocks that product,
     * while ID_FOR_PRODUCT gives only the regular SKU for each product.
     */
    private class LiteConfigurator implements IapConfigurator {
        private static final String SKU_PREMIUM = "Premium";
        private static final String SKU_PREMIUM_DISCOUNT_A = "prem_discount1";
        private static final String SKU_PREMIUM_DISCOUNT_B = "prem_discount2";
        private static final String SKU_PREMIUM_DISCOUNT_C = "prem_discount3";
        private static final String SKU_PREMIUM_DISCOUNT_D = "prem_discount4";
        private static final String SKU_PRO = "ProFeatures";
        private static final String SKU_PRO_DISCOUNT_A = "pro_discount1";
        private static final String SKU_PRO_DISCOUNT_B = "pro_discount2";
        private static final String SKU_PRO_DISCOUNT_C = "pro_discount3";

        @Override
        public void setupProductIds() {
            // BASE has no Samsung SKU and is not a key in PRODUCT_FOR_ID, so it never enters the
            // known id list.
            ID_FOR_PRODUCT.put(ElbedorProduct.BASE, null);
            ID_FOR_PRODUCT.put(ElbedorProduct.PRO, SKU_PRO);
            ID_FOR_PRODUCT.put(ElbedorProduct.PREMIUM, SKU_PREMIUM);

            PRODUCT_FOR_ID.put(SKU_PRO, ElbedorProduct.PRO);
            PRODUCT_FOR_ID.put(SKU_PRO_DISCOUNT_A, ElbedorProduct.PRO);
            PRODUCT_FOR_ID.put(SKU_PRO_DISCOUNT_B, ElbedorProduct.PRO);
            PRODUCT_FOR_ID.put(SKU_PRO_DISCOUNT_C, ElbedorProduct.PRO);
            PRODUCT_FOR_ID.put(SKU_PREMIUM, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_ID.put(SKU_PREMIUM_DISCOUNT_A, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_ID.put(SKU_PREMIUM_DISCOUNT_B, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_ID.put(SKU_PREMIUM_DISCOUNT_C, ElbedorProduct.PREMIUM);
            PRODUCT_FOR_ID.put(SKU_PREMIUM_DISCOUNT_D, ElbedorProduct.PREMIUM);
        }

        @Override
        public void initDiscounts(Context context) {
            // The intro discount is given once, and only when the app's first start was with the
            // current version code; for example, a first start at version code 120 running version
            // 120 qualifies, but a later update to 121 does not.
            if (!sharedPreferences.getBoolean(PREFERENCE_INTRO_DISCOUNT_GIVEN, false) && PreferenceHelper.getInstance(context).getFirstAppstartVersionCode() == ElbedorBuildConfig.getVersionCode()) {
                // The flag is written before the discounts are added, so calling initDiscounts
                // again does not add them a second time.
                sharedPreferences.edit().putBoolean(PREFERENCE_INTRO_DISCOUNT_GIVEN, true).apply();
                addDiscount(new NewInstallationIntroDiscount(SKU_PRO_DISCOUNT_A, 7), context);
                addDiscount(new NewInstallationIntroDiscount(SKU_PREMIUM_DISCOUNT_A, 7), context);
            }
        }

        @Override
        public byte[] getKey() {
            // Always returns null; no key is supplied for this store.
            return null;
        }
    }
}
