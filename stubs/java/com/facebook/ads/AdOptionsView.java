package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/** Stand-in for Facebook Audience Network's "ad choices" view of a loaded ad (see NativeAd). */
public class AdOptionsView extends LinearLayout {

	public AdOptionsView(Context context, NativeAd ad, NativeAdLayout layout) {
		super(context);
	}
}
