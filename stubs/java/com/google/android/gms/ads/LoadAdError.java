package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK (play-services-ads): why a banner did not load.
 */
public class LoadAdError {
}
