/*
 * Shows the purchase page for one product tier and keeps its buy button in step with purchase
 * state, pricing and discounts. newInstance stores the product, the trigger and an optional
 * campaign and SKU in the arguments. onCreate reads them back, and onCreateView inflates a
 * tier-specific layout and keeps references to its views. updateBuyButton rebuilds the button each
 * time the fragment resumes, and whenever a local "ELBEDOR_PRODUCT_CHANGED" broadcast arrives
 * while it is resumed. The result is one of four states: owned, purchasable (with an optional
 * discount ribbon and price comparison), a link to an upsell app in the build's store, or hidden.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.iap.discounts.SingleShotDiscount;
import com.elbedor.android.lib.ui.drawables.DiagonalRibbonDrawable;

public class IAPPageFragment extends Fragment {
    /**
     * Argument keys. Campaign and SKU are optional and are stored only when they are non-null, so
     * a missing key means "not set".
     */
    private static final String EXTRA_IAP_PRODUCT = "EXTRA_IAP_PRODUCT";
    private static final String EXTRA_IAP_TRIGGER = "EXTRA_IAP_TRIGGER";
    private static final String EXTRA_IAP_CAMPAIGN = "EXTRA_IAP_CAMPAIGN";

    /**
     * When a SKU is given, it replaces the product for price lookup, purchase and discount choice.
     */
    private static final String EXTRA_IAP_SKU = "EXTRA_IAP_SKU";

    private ElbedorProduct product;
    private String trigger;
    private String campaign;
    private String sku;
    private Button btnBuy;
    private BroadcastReceiver broadcastReceiver;
    private CardView cvBtnContainer;
    private LinearLayout llDiscountInfo;
    private TextView tvRegularPrice;
    private TextView tvDiscountPrice;
    private TextView tvDiscountDescription;

    /**
     * Passes the values through arguments so they survive the framework recreating the fragment.
     * The product is stored as a Serializable, and the trigger is always stored, even when it is
     * null.
     */
    public static IAPPageFragment newInstance(ElbedorProduct product, String trigger, String campaign, String sku) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_IAP_PRODUCT, product);
        args.putString(EXTRA_IAP_TRIGGER, trigger);
        if(campaign != null)
            args.putString(EXTRA_IAP_CAMPAIGN, campaign);
        if(sku != null)
            args.putString(EXTRA_IAP_SKU, sku);
        IAPPageFragment fragment = new IAPPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            product = (ElbedorProduct) arguments.getSerializable(EXTRA_IAP_PRODUCT);
            trigger = arguments.getString(EXTRA_IAP_TRIGGER);
            // The containsKey checks leave campaign and sku null when the optional values were
            // never supplied.
            if (arguments.containsKey(EXTRA_IAP_CAMPAIGN))
                campaign = arguments.getString(EXTRA_IAP_CAMPAIGN);
            if (arguments.containsKey(EXTRA_IAP_SKU))
                sku = arguments.getString(EXTRA_IAP_SKU);
        }
        // Created once per fragment instance, so onResume registers and onPause unregisters the
        // same receiver object.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBuyButton();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();

        View view = null;
        Drawable buttonBackground = null;
        // Each tier inflates its own layout. Only PRO and PREMIUM replace the buy button's
        // background; BASE keeps the background defined in its layout.
        switch(product) {
            case BASE:
                view = inflater.inflate(R.layout.fragment_iap_page_basic, container, false);
                break;
            case PRO:
                view = inflater.inflate(R.layout.fragment_iap_page_pro, container, false);
                buttonBackground = ContextCompat.getDrawable(context, R.drawable.btn_pro_iap_background);
                break;
            case PREMIUM:
                view = inflater.inflate(R.layout.fragment_iap_page_premium, container, false);
                buttonBackground = ContextCompat.getDrawable(context, R.drawable.btn_premium_iap_background);
                break;
        }

        // The cached views feed updateBuyButton. It does nothing when btnBuy is absent, and it
        // skips the ribbon and price comparison when cvBtnContainer is absent.
        cvBtnContainer = view.findViewById(R.id.cvBtnContainer);
        btnBuy = view.findViewById(R.id.btnBuy);
        if (btnBuy != null && buttonBackground != null) {
            btnBuy.setBackground(buttonBackground);
        }
        llDiscountInfo = view.findViewById(R.id.llDiscountInfo);
        tvRegularPrice = view.findViewById(R.id.tvRegularPrice);
        tvDiscountPrice = view.findViewById(R.id.tvDiscountPrice);
        tvDiscountDescription = view.findViewById(R.id.tvDiscountDescription);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if(context != null) {
            // The receiver is registered only while the fragment is resumed, so broadcasts sent
            // while it is paused are not received. The updateBuyButton call below brings the
            // button up to date on every resume.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("ELBEDOR_PRODUCT_CHANGED"));
        }
        updateBuyButton();
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        if(context != null) {
            // Matches the registration in onResume, so product-change updates stop while the page
            // is not in the foreground.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Rebuilds the button from scratch on every call. It first removes any earlier ribbon overlay
     * and hides the discount block, so discount details from an earlier state never remain, then
     * applies exactly one of the states. It does nothing if the layout has no buy button.
     */
    private void updateBuyButton() {
        if (btnBuy != null) {
            if (cvBtnContainer != null) {
                cvBtnContainer.getOverlay().clear();
            }
            if (llDiscountInfo != null) {
                llDiscountInfo.setVisibility(View.GONE);
            }
            // An owned product gets a disabled button with mixed-case text. The switch has no BASE
            // case, so an owned BASE button keeps whatever text it already had.
            if (product.isUnlocked()) {
                btnBuy.setAllCaps(false);
                btnBuy.setEnabled(false);
                switch (product) {
                    case PRO:
                        btnBuy.setText(R.string.iap_pro_button_purchased);
                        break;
                    case PREMIUM:
                        btnBuy.setText(R.string.iap_premium_button_purchased);
                        break;
                }
            } else {
                // Reset explicitly, because an earlier call may have left the button disabled and
                // without caps.
                btnBuy.setAllCaps(true);
                btnBuy.setEnabled(true);
                if(product.isAvailable()) {
                    btnBuy.setVisibility(View.VISIBLE);
                    String price = null;
                    final Activity activity = getActivity();
                    if (activity != null) {
                        final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                        // The purchase path needs the IAP handler singleton to exist and to report
                        // the product as purchasable. Otherwise the upsell branch runs and price
                        // stays null.
                        if (iapHandler != null && iapHandler.isProductAvailableForPurchase(product)) {
                            // A price for the specific SKU takes precedence over the product's
                            // default price.
                            if (sku != null)
                                price = iapHandler.getPrice(sku);
                            else
                                price = iapHandler.getPrice(product);

                            // The listener captures the activity and handler found now. Because
                            // updateBuyButton runs again on each resume and broadcast, a fresh
                            // listener replaces it each time.
                            btnBuy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (sku != null)
                                        iapHandler.purchase(activity, sku, trigger, campaign);
                                    else
                                        iapHandler.purchase(activity, product, trigger, campaign);
                                }
                            });

                            if (cvBtnContainer != null) {
                                Discount discount = null;
                                // An explicit SKU is always treated as a single-shot discount.
                                // Without a SKU, the handler decides whether a discount currently
                                // applies to the product.
                                if (sku != null)
                                    discount = new SingleShotDiscount(sku);
                                else
                                    discount = iapHandler.getActiveDiscountForProduct(product);
                                if (discount != null) {
                                    Resources resources = activity.getResources();
                                    // The regular product id is the baseline for the saved amount,
                                    // the badge text and the shown regular price. Without it, no
                                    // discount UI is added.
                                    String regularProductId = iapHandler.getRegularProductIdForProduct(product);
                                    if (regularProductId != null) {
                                        Float amountSaved = discount.getSavedAmount(iapHandler, regularProductId);
                                        // The ribbon and the price comparison appear only when the
                                        // saving is positive; a null or zero saving leaves the
                                        // plain button.
                                        if (amountSaved != null && amountSaved > 0) {
                                            // The ribbon is drawn as an overlay on the card. This
                                            // is why every update starts by clearing that overlay.
                                            cvBtnContainer.getOverlay().add(new DiagonalRibbonDrawable(
                                                            ContextCompat.getColor(activity, R.color.iap_discount_ribbon_red),
                                                            ContextCompat.getColor(activity, android.R.color.white),
                                                            discount.getBadgeText(activity, iapHandler, regularProductId))
                                                            .setDesiredTextSize(resources.getDimension(R.dimen.iap_discount_ribbon_text_size))
                                                            .setMaxSideLength(resources.getDimension(R.dimen.iap_discount_ribbon_max_width_iap_screen)));

                                            String regularPrice = iapHandler.getPrice(regularProductId);
                                            // Both prices are needed for the comparison block. If
                                            // either is unknown, the ribbon still shows but the
                                            // side-by-side prices do not.
                                            if (price != null && regularPrice != null) {
                                                llDiscountInfo.setVisibility(View.VISIBLE);
                                                tvRegularPrice.setText(regularPrice);
                                                tvDiscountPrice.setText(price);
                                                tvDiscountDescription.setText(discount.getDescriptionText(activity, iapHandler, regularProductId));
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // When the product cannot be bought here but names an upsell
                            // application, the button opens that application's store page instead
                            // of starting a purchase.
                            if (product.getUpsellApplicationId() != null) {
                                final String upsellAppId = product.getUpsellApplicationId();
                                final PackageManager packageManager = activity.getPackageManager();

                                btnBuy.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // Builds a store-app deep link for the store key
                                        // configured in the build. If no installed app can handle
                                        // that link, it falls back to the store's web page. A
                                        // store key not listed here leaves the intent without any
                                        // data.
                                        switch (ElbedorBuildConfig.getReviewStore()) {
                                            case "play":
                                                intent.setData(Uri.parse("market://details?id=" + upsellAppId));
                                                if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
                                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + upsellAppId));
                                                }
                                                break;
                                            case "amazon":
                                                intent.setData(Uri.parse("amzn://android?p=" + upsellAppId));
                                                if (activity.getPackageManager().queryIntentActivities(intent, 0).size() == 0) {
                                                    intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + upsellAppId));
                                                }
                                                break;
                                            case "samsung":
                                                intent.setData(Uri.parse("samsungapps://ProductDetail/" + upsellAppId));
                                                if (packageManager.queryIntentActivities(intent, 0).size() == 0) {
                                                    intent.setData(Uri.parse("https://galaxystore.samsung.com/detail/" + upsellAppId));
                                                }
                                                break;
                                        }

                                        // Checked once more so that nothing is launched when
                                        // neither the deep link nor the web page resolves to an
                                        // activity. Calling startActivity in that case would throw
                                        // ActivityNotFoundException.
                                        if (packageManager.queryIntentActivities(intent, 0).size() > 0) {
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // With a price, the label format receives the product name and the price.
                    // Without one (no handler, not purchasable, or no price known yet), a label
                    // with only the name is used.
                    if(price != null) {
                        btnBuy.setText(getString(R.string.iap_button, getString(product.getNameResId()), price));
                    } else {
                        btnBuy.setText(getString(R.string.iap_button_no_price, getString(product.getNameResId())));
                    }
                } else {
                    // The product is not owned and not available, so the button is removed from
                    // the layout entirely.
                    btnBuy.setVisibility(View.GONE);
                }
            }
        }
    }
}
