/*
 * Forwards AdMob banner load results to a BannerAdCallback and only logs the other ad lifecycle
 * events. Clicks are also tracked as a banner ad at the bottom of the map screen.
 */
package com.elbedor.android.lib.ui.helpers.admob

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.elbedor.android.lib.Logger
import com.elbedor.android.lib.common.tracking.TrackingManager

/**
 * Only load success and failure reach the callback, and the callback's loadAd is never called
 * here.
 */
class AdmobAdListner(private val callback: BannerAdCallback): AdListener(){
    override fun onAdLoaded() {
        Logger.d("AdmobAdListner.onAdLoaded")
        callback.onAdLoaded()
    }

    /**
     * The LoadAdError is passed on unchanged, so the callback decides how to handle a failed load.
     */
    override fun onAdFailedToLoad(errorCode: LoadAdError) {
        Logger.d("AdmobAdListner.onAdFailedToLoad")
        callback.onAdFailedToLoad(errorCode)
    }

    override fun onAdOpened() {
        Logger.d("AdmobAdListner.onAdOpened")
    }

    override fun onAdClicked() {
        Logger.d("AdmobAdListner.onAdClicked")
        TrackingManager.instance.tagEvent(
            "Ad_click",
            "screen",
            "map_screen",
            "placement",
            "bottom",
            "type",
            "banner_ad"
        )
    }

    override fun onAdImpression() {
        Logger.d("AdmobAdListner.onAdImpression")
    }

    override fun onAdSwipeGestureClicked() {
        Logger.d("AdmobAdListner.onAdSwipeGestureClicked")
    }

    override fun onAdClosed() {
        Logger.d("AdmobAdListner.onAdClosed")
    }

}
