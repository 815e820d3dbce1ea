/*
 * Shows a hub message's web page in a WebView, under a toolbar that carries the message's title
 * and subtitle. The view is kept in the inherited rootView field, so a later onCreateView returns
 * the existing view without reloading the page. Loading depends on connectivity: when offline, a
 * no-internet panel with a retry button is shown instead, and retry runs the same check again. An
 * app-ad card is set up with store-specific text and a close action, but it is hidden on every
 * resume.
 */
package com.elbedor.android.lib.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverContentFragment;

public class MonetizationStoryFragment extends DiscoverContentFragment {

    private WebView mWebView;
    private View vNoInternet;
    private Button btnRetry;
    private CardView cvAppAd;

    public static MonetizationStoryFragment newInstance(HubMessage message, int badgeNumber) {
        MonetizationStoryFragment defaultContentFragment = new MonetizationStoryFragment();
        // The inherited getArguments helper builds the argument bundle from the message and the
        // badge number.
        Bundle savedArgs = getArguments(message, badgeNumber);
        defaultContentFragment.setArguments(savedArgs);
        return defaultContentFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view keeps the already loaded page instead of inflating and loading
        // it again.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.fragment_monetization, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.discover_content_toolbar);
        toolbar.setSubtitleTextColor(Color.RED);
        toolbar.setTitle(message.getTitle());
        toolbar.setSubtitle(message.getSubTitle());
        // init must run before the WebView settings and loadWeb below, because it assigns
        // mWebView, vNoInternet and btnRetry.
        init();
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        loadWeb();
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWeb();
            }
        });

        return rootView;
    }

    private void init() {
        mWebView = (WebView) rootView.findViewById(R.id.monetization_webview);
        vNoInternet = rootView.findViewById(R.id.ll_no_internet);
        // The retry button is searched for inside the no-internet panel, not the whole root view.
        btnRetry = (Button) vNoInternet.findViewById(R.id.btn_retry);
        cvAppAd = (CardView) rootView.findViewById(R.id.cv_app_ad);
        ImageView ivAppAdClose = (ImageView) rootView.findViewById(R.id.btn_app_ad_close);
        TextView tvAppAdOpenInStore = (TextView) rootView.findViewById(R.id.tv_app_ad_text_open_in_store);

        // The "open in store" label depends on the build's store key. Any key other than the one
        // checked here gets the default label.
        if ("samsung".equals(ElbedorBuildConfig.getReviewStore())) {
            tvAppAdOpenInStore.setText(R.string.view_in_store_samsung);
        } else {
            tvAppAdOpenInStore.setText(R.string.view_in_store_play);
        }

        ImageView ivAppAdIcon = (ImageView) rootView.findViewById(R.id.iv_app_ad_app_icon);
        ivAppAdIcon.setImageResource(R.drawable.ic_viator_install_logo);

        TextView tvAppAdTextLine1 = (TextView) rootView.findViewById(R.id.tv_app_ad_text_line1);
        tvAppAdTextLine1.setText(R.string.viator_app_ad_webview_line1);
        TextView tvAppAdTextLine2 = (TextView) rootView.findViewById(R.id.tv_app_ad_text_line2);
        tvAppAdTextLine2.setText(R.string.viator_app_ad_webview_line2);

        ivAppAdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cvAppAd.setVisibility(View.GONE);
                // Records that the user closed the ad, with the screen name as an event attribute.
                TrackingManager.getInstance().tagEvent("GYG_app_ad_disabled", "screen", "monetization_story");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        cvAppAd.setVisibility(View.GONE); // the app ad is always hidden
    }

    private void loadWeb() {
        // Connectivity is checked on every call. When online, the offline panel is hidden and the
        // message URL is loaded again. When offline, only the panel is shown, and the WebView
        // keeps whatever it was showing.
        if (DeviceHelper.isOnline(getActivity())) {
            vNoInternet.setVisibility(View.GONE);
            mWebView.loadUrl(message.getUrl());
        } else {
            vNoInternet.setVisibility(View.VISIBLE);
        }
    }
}
