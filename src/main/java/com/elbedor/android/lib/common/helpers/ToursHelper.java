package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.poi.GeoPoint;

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
		// Samsung builds open the Galaxy Store page, which carries no referrer.
		if ("samsung".equals(ElbedorBuildConfig.getReviewStore())) {
			return Uri.parse("samsungapps://ProductDetail/" + VIATOR_APPLICATION_ID);
		}
		// The whole referrer is one query parameter. Uri.Builder encodes it, so its & and = stay
		// part of the value.
		String referrer = "utm_source=" + ElbedorBuildConfig.getApplicationId();
		if (campaign != null) {
			referrer += "&utm_campaign=" + campaign;
		}
		return new Uri.Builder().scheme("market").authority("details")
				.appendQueryParameter("id", VIATOR_APPLICATION_ID)
				.appendQueryParameter("referrer", referrer)
				.build();
	}

	/** The tours site's page of the tours around a map's center; the site's start page for a map it does not know. */
	public static String buildGygUrlForMapId(int mapId) {
		AvailableMap map = MapManager.getInstance().getAvailableMap(mapId);
		// A map's position is the centre of its largest box.
		return map != null ? buildGygUrl(map.detectLargestBox().getCenter()) : ElbedorBuildConfig.TOURS_URL;
	}

	/** The tours site's search of the tours around a point. */
	public static String buildGygUrl(GeoPoint point) {
		// The coordinates are joined as Java doubles, so they always use a decimal point whatever
		// the locale, e.g. "?q=48.1,11.5".
		return ElbedorBuildConfig.TOURS_URL + "?q=" + point.getLatitude() + "," + point.getLongitude();
	}

	/** The ad is only worth showing while the Viator app is not installed. */
	public static boolean shouldDisplayViatorAppAd(Context context) {
		try {
			// The lookup only tests whether the package is installed. NameNotFoundException means
			// it is not.
			context.getPackageManager().getPackageInfo(VIATOR_APPLICATION_ID, 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}
}
