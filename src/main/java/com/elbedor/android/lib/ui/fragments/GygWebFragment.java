/*
 * Shows a tours booking page in a WebView beneath a card that advertises an app install. The host
 * activity's intent supplies the page URL, a map id for a fallback URL, and a campaign used in the
 * install link; onAttach stores the context before onCreateView reads that intent. The card can be
 * closed or tapped to open the install link, and each action is tagged as a tracking event.
 * onResume hides the card or tags it as shown.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.cardview.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.helpers.ToursHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class GygWebFragment extends ElbedorFragment {
    private WebView mWebView;

    private Context mContext;
    private ViewGroup mRootView;
    private int mMapId;
    private CardView cvAppAd;
    private String gygCampaign;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (LinearLayout) inflater.inflate(R.layout.fragment_gyg_web, null);

        // A missing extra gives map id 0, which reaches buildGygUrlForMapId when no URL extra is
        // set.
        mMapId = ((Activity) mContext).getIntent().getIntExtra("EXTRA_MAP_ID", 0);
        gygCampaign = ((Activity) mContext).getIntent().getStringExtra("EXTRA_GYG_CAMPAIGN");

        cvAppAd = (CardView) mRootView.findViewById(R.id.cv_app_ad);
        final ImageView btnAppAdClose = (ImageView) mRootView.findViewById(R.id.btn_app_ad_close);
        final TextView tvAppAdTextOpenInStore = (TextView) mRootView.findViewById(R.id.tv_app_ad_text_open_in_store);
        // The constant is on the left, so a null store name selects the Play label.
        if ("samsung".equals(ElbedorBuildConfig.getReviewStore())) {
            tvAppAdTextOpenInStore.setText(R.string.view_in_store_samsung);
        } else {
            tvAppAdTextOpenInStore.setText(R.string.view_in_store_play);
        }

        final ImageView ivAppAdAppIcon = (ImageView) mRootView.findViewById(R.id.iv_app_ad_app_icon);
        ivAppAdAppIcon.setImageResource(R.drawable.ic_viator_install_logo);

        final TextView tvAppAdTextLine1 = (TextView) mRootView.findViewById(R.id.tv_app_ad_text_line1);
        tvAppAdTextLine1.setText(R.string.viator_app_ad_webview_line1);

        final TextView tvAppAdTextLine2 = (TextView) mRootView.findViewById(R.id.tv_app_ad_text_line2);
        tvAppAdTextLine2.setText(R.string.viator_app_ad_webview_line2);

        btnAppAdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding changes only this view, and nothing is stored here, so a newly created
                // view starts with the card visible unless onResume hides it.
                cvAppAd.setVisibility(View.GONE);
                TrackingManager.getInstance().tagEvent("GYG_app_ad_disabled", "screen", "GYG_booking_browser_from_top_places");
            }
        });

        cvAppAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uriBuilder = ToursHelper.buildViatorAppInstallUrl(gygCampaign);

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uriBuilder);
                mContext.startActivity(i);

                TrackingManager.getInstance().tagEvent("GYG_app_ad_clicked", "screen", "GYG_booking_browser_from_top_places");
            }
        });

        mWebView = (WebView) mRootView.findViewById(R.id.gyg_web_webview);
        // JavaScript is enabled for the loaded page, and a plain WebViewClient keeps link
        // navigation inside this WebView instead of handing it to a browser app.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());

        String gygUrl = ((Activity) mContext).getIntent().getStringExtra("EXTRA_GYG_URL");
        // Both a null and an empty extra fall back to the URL built from mMapId.
        if (StringHelper.isNotEmpty(gygUrl)) {
            mWebView.loadUrl(gygUrl);
        } else {
            mWebView.loadUrl(ToursHelper.buildGygUrlForMapId(mMapId));
        }

        return mRootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onResume() {
        // Runs after onCreateView, so cvAppAd is already set; the check repeats on every resume,
        // and the shown event is tagged each time it passes.
        if (!ToursHelper.shouldDisplayViatorAppAd(mContext)) {
            cvAppAd.setVisibility(View.GONE);
        } else {
            TrackingManager.getInstance().tagEvent("GYG_app_ad_shown", "screen", "GYG_booking_browser_from_top_places");
        }

        super.onResume();
    }
}
