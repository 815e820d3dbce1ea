/*
 * Shows one card that holds either a native ad or an upsell panel for a paid product. init
 * inflates the layout and fills the upsell: fixed texts in the guide-app build, otherwise the best
 * available product plus, when an active discount exists, a ribbon overlay, a discount description
 * and a saved-amount body. addNativeAd starts a load with this view as listener. onAdLoaded swaps
 * the card to the ad and binds its texts and click area. onError and removeNativeAd swap back to
 * the upsell. The nativeAd field is shared by all of these: callbacks for any ad other than the
 * current one are ignored by onAdLoaded.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.drawables.DiagonalRibbonDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Native Facebook Ads View
 */
public class DiscoverAdView extends RelativeLayout implements AdListener, NativeAdListener {
    /**
     * Context
     */
    private final Context context;
    /**
     * NativeAd
     */
    private NativeAd nativeAd;
    /**
     * Placement Id of ad
     */
    private final String placementId;
    /**
     * RelativeLayout - Details View
     */
    private RelativeLayout rlAdClick;
    /**
     * MediaView - Details View
     */
    private MediaView ivCover;
    /**
     * ImageView - Details View
     */
    private ImageView ivIcon;
    /**
     * TextView - Details View
     */
    private TextView tvTitle;
    /**
     * TextView - Details View
     */
    private TextView tvSubTitle;
    /**
     * TextView - Details View
     */
    private TextView tvBtnText;
    /**
     * RelativeLayout - Ads Choices
     */
    private RelativeLayout rlAdChoices;
    /**
     * AdOptionsView
     */
    private AdOptionsView adOptionsView;
    /**
     * RelativeLayout - Details View
     */
    private RelativeLayout rlAd;
    /**
     * LinearLayout - Elbedor Pro upsell
     */
    private LinearLayout llUpsell;
    /**
     * Index of the Discover Ad
     */
    private int discoverAdListIndex;

    /**
     * Constructor of ad view
     *
     * @param context Context
     */
    public DiscoverAdView(final Context context) {
        this(context, "");
    }

    /**
     * Constructor of ad view
     *
     * @param context     Context
     * @param placementId Placement Id of ad
     */
    public DiscoverAdView(final Context context, final String placementId) {
        super(context);
        this.context = context;
        this.placementId = placementId;
        init();
    }

    /**
     * Setter for inner Discover Ad index in list
     *
     * @param discoverAdListIndex Index to set
     */
    public void setDiscoverAdListIndex(int discoverAdListIndex) {
        // Only used by onAdClicked, where it is reported one-based.
        this.discoverAdListIndex = discoverAdListIndex;
    }

    /**
     * Init view
     */
    private void init() {
        // The layout is attached to this view, so every findViewById below searches inside it.
        inflate(this.context, R.layout.item_discover_ad, this);

        TextView tvTitleUpsell = findViewById(R.id.tv_discover_upsell_ad_title);
        TextView tvAdBody = findViewById(R.id.tv_discover_upsell_ad_body);
        TextView tvAdCta = findViewById(R.id.tv_discover_upsell_ad_cta);
        TextView tvDiscountDescription = findViewById(R.id.tv_discount_description);

        llUpsell = findViewById(R.id.ll_upsell);
        rlAd = findViewById(R.id.rl_ad);
        rlAdChoices = findViewById(R.id.rl_ad_choices_view);
        rlAdClick = findViewById(R.id.rl_ad_click_view);
        ivCover = findViewById(R.id.iv_ads_cover);
        ivIcon = findViewById(R.id.iv_ads_icon);
        tvTitle = findViewById(R.id.tv_ads_title);
        tvSubTitle = findViewById(R.id.tv_ads_sub_title);
        tvBtnText = findViewById(R.id.tv_ads_btn_title);

        // The overlay is cleared before a ribbon may be added, so the upsell starts with no ribbon
        // unless a discount is found below.
        llUpsell.getOverlay().clear();
        // The discount description stays hidden unless the discount branch below makes it visible.
        tvDiscountDescription.setVisibility(GONE);

        // Guide-app builds show fixed upsell texts and never look up a product or discount.
        if (ElbedorBuildConfig.isGuideApp()) {
            tvTitleUpsell.setText(R.string.guide_app_upsell_title);
            tvAdBody.setText(Html.fromHtml(this.context.getString(R.string.guide_app_upsell_description_discover_ad)));
            tvAdCta.setText(R.string.guide_app_upsell_cta);
        } else {
            ElbedorProduct recommendedProduct = null;
            // PREMIUM is preferred over PRO. If neither is available, the title keeps its layout
            // text and no discount is looked up.
            if (ElbedorProduct.PREMIUM.isAvailable()) {
                tvTitleUpsell.setText(this.context.getString(R.string.upgrade_to_product, this.context.getString(ElbedorProduct.PREMIUM.getNameResId())));
                recommendedProduct = ElbedorProduct.PREMIUM;
            } else if (ElbedorProduct.PRO.isAvailable()) {
                tvTitleUpsell.setText(this.context.getString(R.string.upgrade_to_product, this.context.getString(ElbedorProduct.PRO.getNameResId())));
                recommendedProduct = ElbedorProduct.PRO;
            }

            if (recommendedProduct != null) {
                final ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                // getInstance can return null; then the upsell is shown without any discount
                // details.
                if (iapHandler != null) {
                    Discount discount = iapHandler.getActiveDiscountForProduct(recommendedProduct);
                    String discountedProductSku = iapHandler.getRegularProductIdForProduct(recommendedProduct);
                    // Both values are required because badge, description and saved amount are all
                    // computed from the discounted product's regular SKU.
                    if (discount != null && discountedProductSku != null) {
                        Resources resources = this.context.getResources();

                        // The ribbon is drawn in the overlay of the upsell panel with red fill and
                        // white text. Its text size and maximum side length come from dimension
                        // resources.
                        llUpsell.getOverlay().add(new DiagonalRibbonDrawable(ContextCompat.getColor(this.context, R.color.iap_discount_ribbon_red),
                                ContextCompat.getColor(this.context, android.R.color.white), discount.getBadgeText(this.context, iapHandler, discountedProductSku))
                                .setDesiredTextSize(resources.getDimension(R.dimen.iap_discount_ribbon_text_size))
                                .setMaxSideLength(resources.getDimension(R.dimen.iap_discount_ribbon_max_width_discover)));

                        tvDiscountDescription.setVisibility(VISIBLE);
                        tvDiscountDescription.setText(discount.getDescriptionText(this.context, iapHandler, discountedProductSku));

                        String formattedAmount = discount.getSavedAmountFormatted(iapHandler, discountedProductSku);
                        // The body is replaced only when a saved amount can be formatted;
                        // otherwise it keeps its layout text.
                        if (formattedAmount != null) {
                            tvAdBody.setText(Html.fromHtml(this.context.getString(R.string.and_save_amount, formattedAmount)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove native ad
     */
    public void removeNativeAd() {
        // Without a current ad only the visibility swap runs, so calling this repeatedly is
        // harmless.
        if (nativeAd != null) {
            Logger.v("FacebookNativeAdsView", "removeNativeAd()");

            // The ad's views are unregistered before it is destroyed. Setting the field to null
            // makes onAdLoaded ignore any late callback for the old ad, because its identity check
            // then fails.
            nativeAd.unregisterView();
            nativeAd.destroy();
            nativeAd = null;
        }

        rlAd.setVisibility(GONE);
        llUpsell.setVisibility(VISIBLE);
    }

    /**
     * Add native ad
     */
    public synchronized void addNativeAd() {
        // A null placement id skips loading, leaving the upsell visible.
        if (this.placementId == null) {
            return;
        }
        // Each call creates a new ad and overwrites the field, so only callbacks for the newest ad
        // pass onAdLoaded's identity check.
        nativeAd = new NativeAd(context, placementId);
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(this).build());
    }

    /////////////////////
    // AdListener
    /////////////////////

    /**
     * Callback for failed ad loading
     *
     * @param ad      Ad
     * @param adError Error code
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        // onError has no identity check, so an error for any ad reporting to this view switches
        // the card back to the upsell.
        Logger.e("FacebookNativeAdsView", "onError - ad: " + ad + ", AdError: " + adError.getErrorMessage());

        rlAd.setVisibility(GONE);
        llUpsell.setVisibility(VISIBLE);

        // The SDK's error message is sent as the load status, so failed loads can be told apart in
        // tracking.
        TrackingManager.getInstance().tagEvent("Ad_load",
                "screen", "discover",
                "type", "native",
                "load_status", adError.getErrorMessage());
    }

    /**
     * Callback for loading ad
     *
     * @param ad Ad
     */
    @Override
    public void onAdLoaded(Ad ad) {
        Logger.v("FacebookNativeAdsView", "onAdLoaded - ad: " + ad + ", nativeAd: " + nativeAd);
        // Callbacks for an ad that is no longer current, including one removed by removeNativeAd,
        // stop here.
        if (ad != nativeAd) return;

        TrackingManager.getInstance().tagEvent("Ad_load",
                "screen", "discover",
                "type", "native",
                "load_status", "success");

        // The ad-choices view is created only once per card and inserted at the front of its
        // container. A repeated callback, such as the one from onMediaDownloaded, does not add a
        // second one.
        if (adOptionsView == null) {
            adOptionsView = new AdOptionsView(this.context, nativeAd, new NativeAdLayout(this.context));
            rlAdChoices.addView(adOptionsView, 0);
        }

        // The visibility swap happens before binding, so if binding throws, the ad panel still
        // shows whatever texts it already had.
        rlAd.setVisibility(VISIBLE);
        llUpsell.setVisibility(GONE);

        try {
            String title = nativeAd.getAdHeadline();
            String btnText = nativeAd.getAdCallToAction();
            String subTitle = nativeAd.getAdBodyText();

            tvTitle.setText(title);
            tvSubTitle.setText(subTitle);
            tvBtnText.setText(btnText);

            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(rlAdClick);

            //Register view for interaction
            nativeAd.registerViewForInteraction(this, ivCover, ivIcon, clickableViews);
        } catch (Exception e) {
            Logger.e("FacebookNativeAdsView", e);
        }
    }

    /**
     * Callback for click on ad
     *
     * @param ad Ad
     */
    @Override
    public void onAdClicked(Ad ad) {
        // The placement is one-based, so list index 0 is reported as discover_1.
        TrackingManager.getInstance().tagEvent("Ad_click",
                "screen", "discover",
                "type", "native_loaded",
                "placement", "discover_" + (discoverAdListIndex + 1));
    }

    /**
     * Callback for imression logging
     *
     * @param ad Ad
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.v("FacebookNativeAdsView", "onLoggingImpression - ad" + ad);
    }

    /////////////////////
    // NativeAdListener
    /////////////////////

    /**
     * Callback for media downloaded
     *
     * @param ad Ad
     */
    @Override
    public void onMediaDownloaded(Ad ad) {
        // Media completion re-runs onAdLoaded, so fields are bound again and a second success
        // event is tagged.
        onAdLoaded(ad);
    }
}
