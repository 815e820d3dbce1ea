package com.facebook.ads;

/** Stand-in for Facebook Audience Network's ad type (see NativeAd). */
public interface Ad {
}
