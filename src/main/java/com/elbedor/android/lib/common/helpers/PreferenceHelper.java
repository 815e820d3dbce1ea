package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.activities.LaunchActivity;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.geofence.BackgroundTrackingGeofence;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.Logger;
import com.google.gson.Gson;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Locale;

/**
 * The app's settings and small remembered values, kept in the default SharedPreferences. One
 * instance per process (getInstance); a few values also have static forms taking a Context.
 * Values that older code already stores (app starts, user consent, plus package, map limit) are
 * read under the keys that code uses.
 */
public class PreferenceHelper {

	// written by LaunchActivity and FrameworkHelper.enable/disableUserTracking
	private static final String PREF_FIRST_APPSTART = LaunchActivity.PREF_FIRST_APPSTART;
	/**
	 * These keys come from LaunchActivity; renaming them there changes what is read here.
	 */
	private static final String PREF_NUM_APPSTARTS = LaunchActivity.PREF_NUM_APPSTARTS;
	private static final String PREF_USERCONSENT = LaunchActivity.PREF_USERCONSENT;
	private static final int USERCONSENT_UNDEF = LaunchActivity.PREF_VALUE_UNDEF;
	private static final int USERCONSENT_YES = LaunchActivity.PREF_VALUE_YES;

	private static final String PREF_FIRST_APPSTART_VERSION_CODE = "firstappstartversioncode";
	private static final String PREF_GOOGLE_AD_ID = "google_ad_id";
	private static final String PREF_INSTALL_REFERRER_FETCHED = "install_referrer_fetched";
	private static final String PREF_DEFERRED_DEEP_LINK_URI = "deferred_deep_link_uri";
	private static final String PREF_TIME_OF_LAST_LOCATION_EVENT = "time_of_last_location_event";
	private static final String PREF_TIME_LAST_LOCATION_EVENT_TRACKED = "time_last_location_event_tracked";
	private static final String PREF_BEEN_GEOFENCE_PLACES = "been_geofence_places";
	private static final String PREF_DELAYED_GEOFENCE_MAPID = "delayed_geofence_mapid";
	private static final String PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID = "debug_last_background_tracking_notification_id";
	private static final String PREF_FIRST_MESSAGES_STATE = "first_messages_state";
	private static final String PREF_LAST_IAMONLOCATION_TAG_ID = "last_iamonlocation_tag_id";
	private static final String PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP = "download_wiki_along_with_map";
	private static final String PREF_METRIC_UNIT = "metric_unit";
	private static final String PREF_SAVED_DISCOVER_POI = "saved_discover_poi";
	private static final String PREF_FIRST_SAVED_DISCOVER_POI = "first_saved_discover_poi";
	private static final String PREF_NUMBER_SAVED_DISCOVER_POI = "number_saved_discover_poi";
	private static final String PREF_MOST_RECENT_INGUIDE_SEARCH_QUERY = "most_recent_inguide_search_query";
	private static final String PREF_SHOW_SAVES_ON_MAP = "show_saves_on_map";
	private static final String PREF_LIST_SORT = "list_sort";
	private static final String PREF_LAST_BACKGROUND_TRACKING_GEOFENCE = "last_background_tracking_geofence";
	private static final String PREF_MAP_CAMERA_POSITION = "map_camera_position";

	/**
	 * Created by the first caller. Later context arguments are ignored.
	 */
	private static PreferenceHelper instance;

	private final Context context;
	private final SharedPreferences prefs;

	private PreferenceHelper(Context context) {
		// The application context keeps the singleton from holding an activity; the given context
		// is used when there is none.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public static synchronized PreferenceHelper getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceHelper(context);
		}
		return instance;
	}

	/**
	 * The static forms use the same instance, and so the same preferences file.
	 */
	private static SharedPreferences prefs(Context context) {
		return getInstance(context).prefs;
	}

	// --- app starts and user consent ---

	/** Wall-clock ms of the first app start; recorded now if LaunchActivity has not done so yet. */
	public long getFirstAppstart() {
		// Checked with contains, so the time is written once and later calls return it. apply
		// updates the in-memory values at once, so the read below sees it.
		if (!prefs.contains(PREF_FIRST_APPSTART)) {
			prefs.edit().putLong(PREF_FIRST_APPSTART, System.currentTimeMillis()).apply();
		}
		return prefs.getLong(PREF_FIRST_APPSTART, System.currentTimeMillis());
	}

	public static long getFirstAppstart(Context context) {
		return getInstance(context).getFirstAppstart();
	}

	/** How often LaunchActivity has started the app. */
	public int getNumAppstarts() {
		return prefs.getInt(PREF_NUM_APPSTARTS, 0);
	}

	/**
	 * The version code the app had at its first start. Recorded on the first call: the current
	 * version if the app has never been updated, otherwise 0 (started first before this was kept).
	 */
	public synchronized int getFirstAppstartVersionCode() {
		// Synchronized so two first calls cannot record different values. Equal install and update
		// times mean the app has never been updated.
		if (!prefs.contains(PREF_FIRST_APPSTART_VERSION_CODE)) {
			int versionCode = 0;
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if (info.firstInstallTime == info.lastUpdateTime) {
					versionCode = ElbedorBuildConfig.getVersionCode();
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.w("PreferenceHelper.getFirstAppstartVersionCode", e);
			}
			prefs.edit().putInt(PREF_FIRST_APPSTART_VERSION_CODE, versionCode).apply();
		}
		return prefs.getInt(PREF_FIRST_APPSTART_VERSION_CODE, 0);
	}

	/**
	 * Consent as LaunchActivity reads it (unset or yes (1) means tracking is on), and the newer
	 * settings' usage tracking switch: either one says no.
	 */
	public boolean isUserTrackingEnabled() {
		// Unset consent counts as yes; the settings switch can still turn tracking off.
		int consent = prefs.getInt(PREF_USERCONSENT, USERCONSENT_UNDEF);
		return (consent == USERCONSENT_UNDEF || consent == USERCONSENT_YES) && TrackingManager.getInstance().isUsageTrackingEnabled();
	}

	public static boolean isUserTrackingEnabled(Context context) {
		return getInstance(context).isUserTrackingEnabled();
	}

	/** The Google advertising id, or null while none has been stored. */
	public String getGoogleAdId() {
		return prefs.getString(PREF_GOOGLE_AD_ID, null);
	}

	// --- map limit (MapProvider's plus package and max map count) ---

	/**
	 * How many maps may be downloaded, -1 for unlimited: unlimited with the plus package, else
	 * MapProvider's max map count (5 unless raised by a promotion or redeem code).
	 */
	public static int getMaxNumberOfMaps(Context context) {
		// -1 marks unlimited, and currentlyHasLimitations compares against it.
		return MapProvider.hasPlusPackage(context) ? -1 : MapProvider.getMaxMapCountPreference(context);
	}

	/** True while the number of maps is limited (no plus package). */
	public static boolean currentlyHasLimitations(Context context) {
		return getMaxNumberOfMaps(context) != -1;
	}

	// --- install referrer ---

	public boolean isInstallReferrerFetched() {
		return prefs.getBoolean(PREF_INSTALL_REFERRER_FETCHED, false);
	}

	public void setInstallReferrerFetched() {
		prefs.edit().putBoolean(PREF_INSTALL_REFERRER_FETCHED, true).apply();
	}

	/** A deep link from the install referrer, kept to be opened once the app is in use. */
	public void setDeferredDeepLinkUri(Uri uri) {
		// A null uri is stored as null, which removes the key.
		prefs.edit().putString(PREF_DEFERRED_DEEP_LINK_URI, uri != null ? uri.toString() : null).apply();
	}

	// --- location tracking and geofences ---

	/** Fix time (ms) of the last location that was tracked, 0 if none. */
	public long getTimeOfLastLocationEvent() {
		return prefs.getLong(PREF_TIME_OF_LAST_LOCATION_EVENT, 0L);
	}

	/** Wall-clock ms when the last location event was tracked, 0 if never. */
	public long getTimeWhenLastLocationEventWasTracked() {
		return prefs.getLong(PREF_TIME_LAST_LOCATION_EVENT_TRACKED, 0L);
	}

	public void setLocationEventTracked(long trackedAt, long locationTime) {
		// Both values go in one edit, so they are written together.
		prefs.edit()
				.putLong(PREF_TIME_LAST_LOCATION_EVENT_TRACKED, trackedAt)
				.putLong(PREF_TIME_OF_LAST_LOCATION_EVENT, locationTime)
				.apply();
	}

	/** Comma-separated map ids whose discover geofence has fired, null if none. */
	public String getBeenGeofencePlaces() {
		return prefs.getString(PREF_BEEN_GEOFENCE_PLACES, null);
	}

	/**
	 * Stored as given; the caller builds the comma-separated list.
	 */
	public void setBeenGeofencePlaces(String mapIds) {
		prefs.edit().putString(PREF_BEEN_GEOFENCE_PLACES, mapIds).apply();
	}

	/** The map id of a discover geofence whose hub request failed, to be retried when online. */
	public void setDelayedGeoFenceMapId(int mapId) {
		prefs.edit().putInt(PREF_DELAYED_GEOFENCE_MAPID, mapId).apply();
	}

	/** The moving fence of the background location tracking last added, null if none. */
	public BackgroundTrackingGeofence getLastBackgroundTrackingGeofence() {
		// Gson returns null for a null string, so no stored fence gives null.
		return new Gson().fromJson(prefs.getString(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE, null), BackgroundTrackingGeofence.class);
	}

	public void setLastBackgroundTrackingGeofence(BackgroundTrackingGeofence geofence) {
		// A null fence is stored as the text "null", which reads back as null.
		prefs.edit().putString(PREF_LAST_BACKGROUND_TRACKING_GEOFENCE, new Gson().toJson(geofence)).apply();
	}

	public int getDebugLastBackgroundTrackingNotifiactionId() {
		return prefs.getInt(PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID, 0);
	}

	public void setDebugLastBackgroundTrackingNotifiactionId(int id) {
		prefs.edit().putInt(PREF_DEBUG_LAST_BACKGROUND_TRACKING_NOTIFICATION_ID, id).apply();
	}

	// --- discover and hub ---

	/** State of fetching the first Discover messages: 0 not yet, 1 trying, 2 got them. */
	public int getFirstMessagesState() {
		return prefs.getInt(PREF_FIRST_MESSAGES_STATE, 0);
	}

	public void setFirstMessagesState(int state) {
		prefs.edit().putInt(PREF_FIRST_MESSAGES_STATE, state).apply();
	}

	/** The destination tag last reported to the hub as "I am on location", -1 if none. */
	public long getLastIAmOnLocationTagId() {
		// -1 marks that no tag has been reported yet.
		return prefs.getLong(PREF_LAST_IAMONLOCATION_TAG_ID, -1L);
	}

	public void setLastIAmOnLocationTagId(long tagId) {
		prefs.edit().putLong(PREF_LAST_IAMONLOCATION_TAG_ID, tagId).apply();
	}

	public boolean isSavedDiscoverPoi() {
		return prefs.getBoolean(PREF_SAVED_DISCOVER_POI, false);
	}

	public void setSavedDiscoverPoi(boolean saved) {
		prefs.edit().putBoolean(PREF_SAVED_DISCOVER_POI, saved).apply();
	}

	/** Wall-clock ms of the first save from a Discover story. */
	public void setFirstSavedDiscoverPoi(long time) {
		prefs.edit().putLong(PREF_FIRST_SAVED_DISCOVER_POI, time).apply();
	}

	/** How many places of the shown Discover story are saved. */
	public void setNumberSavedDiscoverPoi(int number) {
		prefs.edit().putInt(PREF_NUMBER_SAVED_DISCOVER_POI, number).apply();
	}

	/** How My lists is sorted; by last interaction until the user picks another. */
	public HubList.ListSort getListSort() {
		// Stored by name: renaming or removing a ListSort constant makes valueOf throw an
		// IllegalArgumentException for users who chose it.
		return HubList.ListSort.valueOf(prefs.getString(PREF_LIST_SORT, HubList.ListSort.LAST_INTERACTION.name()));
	}

	public void setListSort(HubList.ListSort sort) {
		prefs.edit().putString(PREF_LIST_SORT, sort.name()).apply();
	}

	// --- settings ---

	/** Whether a map download brings its wiki articles too; on by default. */
	public boolean isDownloadWikiAlongWithMapEnabled() {
		return prefs.getBoolean(PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP, true);
	}

	public void setDownloadWikiAlongWithMapEnabled(boolean enabled) {
		prefs.edit().putBoolean(PREF_DOWNLOAD_WIKI_ALONG_WITH_MAP, enabled).apply();
	}

	/** Map downloads without the wiki articles: the opposite of isDownloadWikiAlongWithMapEnabled. */
	public static boolean isDownloadMapOnlyEnabled(Context context) {
		return !getInstance(context).isDownloadWikiAlongWithMapEnabled();
	}

	/** Metric distances unless chosen otherwise; by default imperial only where miles are used. */
	public boolean isMetricUnit() {
		// The default true is never used, since the key exists at this point.
		if (prefs.contains(PREF_METRIC_UNIT)) {
			return prefs.getBoolean(PREF_METRIC_UNIT, true);
		}
		String country = Locale.getDefault().getCountry();
		// Nothing is stored here, so the default follows the locale until the user chooses. US,
		// GB, LR and MM get imperial.
		return !("US".equals(country) || "GB".equals(country) || "LR".equals(country) || "MM".equals(country));
	}

	public void setIsMetricUnit(boolean metric) {
		prefs.edit().putBoolean(PREF_METRIC_UNIT, metric).apply();
	}

	// --- map screen ---

	/** Where the map looked when it was left; before that no target (the map keeps its own), zoom and bearing 0. */
	public CameraPosition getMapCameraPosition() {
		// The default ",,0,0" splits into "", "", "0", "0": no target, zoom 0, bearing 0. Example:
		// "52.52,13.4,12.5,0.0".
		String[] stored = prefs.getString(PREF_MAP_CAMERA_POSITION, ",,0,0").split(",", -1);
		return new CameraPosition.Builder()
				.target(stored[0].isEmpty() ? null : new LatLng(Double.parseDouble(stored[0]), Double.parseDouble(stored[1])))
				.zoom(Double.parseDouble(stored[2]))
				.bearing(Double.parseDouble(stored[3]))
				.build();
	}

	/** Kept as "lat,lng,zoom,bearing", the target's two values empty when it has none. */
	public void setMapCameraPosition(CameraPosition position) {
		// Without a target, this writes ",", so the stored form is ",,zoom,bearing": still four
		// fields, the first empty. Double's toString always uses '.', so parseDouble reads it
		// back.
		String target = position.target != null ? position.target.getLatitude() + "," + position.target.getLongitude() : ",";
		prefs.edit().putString(PREF_MAP_CAMERA_POSITION, target + "," + position.zoom + "," + position.bearing).apply();
	}

	/** The last in-guide search query, "" if none. */
	public static String getMostRecentInGuideSearchQuery(Context context) {
		return prefs(context).getString(PREF_MOST_RECENT_INGUIDE_SEARCH_QUERY, "");
	}

	public static void setMostRecentInGuideSearchQuery(Context context, String query) {
		// Null is stored as "", matching the getter's default.
		prefs(context).edit().putString(PREF_MOST_RECENT_INGUIDE_SEARCH_QUERY, query != null ? query : "").apply();
	}

	/** Whether all saves are shown on the map (no label filter); on by default. */
	public static boolean isShowSavesOnMap(Context context) {
		return prefs(context).getBoolean(PREF_SHOW_SAVES_ON_MAP, true);
	}

	public static void setShowSavesOnMap(Context context, boolean show) {
		prefs(context).edit().putBoolean(PREF_SHOW_SAVES_ON_MAP, show).apply();
	}
}
