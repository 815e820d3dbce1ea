package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;

/**
 * Links for the tours and tickets offers: the ad card for the Viator app shown beside them.
 */
public final class ToursHelper {

	/** The Viator app's application id. */
	private static final String VIATOR_APPLICATION_ID = "com.viator.mobile.android";

	private ToursHelper() {
	}

	/**
	 * The store page of the Viator app. On Play the campaign (the screen that showed the ad) goes
	 * along as the install referrer's utm_campaign; a null campaign is left out.
	 */
	public static Uri buildViatorAppInstallUrl(String campaign) {
		if ("samsung".equals(ElbedorBuildConfig.getReviewStore())) {
			return Uri.parse("samsungapps://ProductDetail/" + VIATOR_APPLICATION_ID);
		}
		String referrer = "utm_source=" + ElbedorBuildConfig.getApplicationId();
		if (campaign != null) {
			referrer += "&utm_campaign=" + campaign;
		}
		return new Uri.Builder().scheme("market").authority("details")
				.appendQueryParameter("id", VIATOR_APPLICATION_ID)
				.appendQueryParameter("referrer", referrer)
				.build();
	}

	/** The ad is only worth showing while the Viator app is not installed. */
	public static boolean shouldDisplayViatorAppAd(Context context) {
		try {
			context.getPackageManager().getPackageInfo(VIATOR_APPLICATION_ID, 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}
}
