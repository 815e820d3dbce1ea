/*
 * Receives banner ad load results and exposes a loadAd entry point.
 */
package com.elbedor.android.lib.ui.helpers.admob

import com.google.android.gms.ads.LoadAdError

interface BannerAdCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: LoadAdError)
    fun loadAd()
}
