package com.elbedor.android.lib;

import com.elbedor.android.citymaps2go.BuildConfig;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

/**
 * The build's settings, read from the app's generated BuildConfig. The flavor names the store and
 * the version, e.g. "playLite" is the lite app of the play store.
 */
public final class ElbedorBuildConfig {

	/** The hub's base URL (accounts, sync, messages, images), ending with a slash. */
	public static String HUB_URL = "https://api.hub.example/v2/";

	/** The tours and tickets site's base URL, ending with a slash. */
	public static String TOURS_URL = "https://tours.example/";

	private ElbedorBuildConfig() {
	}

	public static String getApplicationId() {
		return BuildConfig.APPLICATION_ID;
	}

	public static int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	public static String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	public static String getBuildType() {
		return BuildConfig.BUILD_TYPE;
	}

	/** "play", "amazon", "huawei" or "samsung": the first word of the flavor. */
	public static String getFlavorStore() {
		return BuildConfig.FLAVOR.split("(?=[A-Z])")[0];
	}

	/** "full" or "lite": the rest of the flavor. */
	public static String getFlavorVersion() {
		return BuildConfig.FLAVOR.substring(getFlavorStore().length()).toLowerCase();
	}

	public static String getReviewStore() {
		return getFlavorStore();
	}

	/** The store that in-app purchases go through: the flavor's store. */
	public static String getIapStore() {
		return getFlavorStore();
	}

	/** The product that the build comes with: the full app comes with PRO. */
	public static ElbedorProduct getFactoryProduct() {
		return "full".equals(getFlavorVersion()) ? ElbedorProduct.PRO : ElbedorProduct.BASE;
	}

	/** A guide app comes with one map; this build is the city-maps app. */
	public static boolean isGuideApp() {
		return false;
	}

	public static int getGuideBundledMapId() {
		return 0;
	}

	public static Long getGuideDestinationTagId() {
		return null;
	}

	public static String getGuideUpsellApplicationId() {
		return null;
	}

	/** The native ad placements of Discover: its stream, its bookmarks and a destination's messages. */
	public static String getFacebookNativeDiscoverPlacementIdStream() {
		return "discover_stream";
	}

	public static String getFacebookNativeDiscoverPlacementIdBookmarks() {
		return "discover_bookmarks";
	}

	public static String getFacebookNativeDiscoverPlacementIdDestination() {
		return "discover_destination";
	}
}
