package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for Facebook Audience Network's native ad container (see NativeAd). */
public class NativeAdLayout extends FrameLayout {

	public NativeAdLayout(Context context) {
		super(context);
	}
}
