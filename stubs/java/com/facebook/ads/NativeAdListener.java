package com.facebook.ads;

/** Stand-in for Facebook Audience Network's native ad listener (see NativeAd). */
public interface NativeAdListener extends AdListener {

	void onMediaDownloaded(Ad ad);
}
