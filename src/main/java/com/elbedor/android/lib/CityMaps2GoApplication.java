package com.elbedor.android.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.adjust.sdk.Adjust;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.beaconsinspace.android.beacon.detector.BISDetector;
import com.foursquare.pilgrim.PilgrimSdk;
import com.localytics.android.Localytics;
import com.mapbox.mapboxsdk.Mapbox;
import com.elbedor.android.lib.common.helpers.BeaconsInSpaceListener;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.tracking.AdjustListener;
import com.elbedor.android.lib.common.tracking.FoursquarePilgrimListener;
import com.elbedor.android.lib.common.tracking.LocalyticsListener;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.AvailableMapsProvider;
import com.elbedor.android.lib.geofence.GeofenceManager;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.notifications.NotificationManager;
import com.elbedor.android.lib.service.LocationAlarmService;

import static com.elbedor.android.lib.common.util.InstallReferrerHandlerKt.getInstallReferrer;

/**
 * The app's Application: reachable from everywhere through get(), it knows the app's name and
 * store, counts the activities in use and remembers what launched the app.
 */
public class CityMaps2GoApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static final String EXTRA_APP_LAUNCH_TRIGGER = "app_launch_trigger";

	private static CityMaps2GoApplication instance;

	private int appUsageActivityCount = 0;
	private String appLaunchTrigger = "normal";
	private RequestQueue requestQueue;

	/** Null before onCreate. */
	public static CityMaps2GoApplication get() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(this);
		// the catalogue's URIs name the app's package, known from here on
		AvailableMapsProvider.initializeUriMatcher();
		// the notification channels exist from the process start on
		NotificationManager.getInstance(this);
		// the newer map's SDK, set up before the map manager hands the downloaded maps to its renderer
		Mapbox.getInstance(this, null);
		getInstallReferrer(this);
		TrackingManager.getInstance().trackingInitialized(this, true);
		// the trackers' SDKs tell the app's handlers of sessions, attributions, places and beacons
		Localytics.autoIntegrate(this);
		Localytics.setAnalyticsListener(LocalyticsListener.getInstance());
		Adjust.setOnFinishedListener(AdjustListener.getInstance(this));
		PilgrimSdk.with(new PilgrimSdk.Builder(this).notificationHandler(new FoursquarePilgrimListener()));
		BISDetector.setDelegate(new BeaconsInSpaceListener());
		// the purchases of the store's account are restored at each start
		ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
		if (iapHandler != null) {
			iapHandler.queryInventory();
		}
		// the Discover fences around the maps and the moving fence of the background tracking
		GeofenceManager geofenceManager = GeofenceManager.getInstance(this);
		geofenceManager.addDiscoverGeofences();
		geofenceManager.addLocationTrackingGeofence();
		// the location alarm, which tracks a location at most once in half an hour
		((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR,
				PendingIntent.getService(this, 0, new Intent(this, LocationAlarmService.class), PendingIntent.FLAG_IMMUTABLE));
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	/** The prefix of the app's content provider authorities. */
	public String getAppPackageName() {
		return getPackageName();
	}

	public String getReviewStore() {
		return ElbedorBuildConfig.getReviewStore();
	}

	/** The full version of the app, sold in the store; the lite one shows ads. */
	public boolean isProApp() {
		return "full".equals(ElbedorBuildConfig.getFlavorVersion());
	}

	public boolean hasFactoryShowAds() {
		return !isProApp();
	}

	public float getDeviceDensity() {
		return getResources().getDisplayMetrics().density;
	}

	/** "normal", or "geofence" when a geofence notification opened the app. */
	public String getAppLaunchTrigger() {
		return appLaunchTrigger;
	}

	/** The number of the app's activities that are started and not yet stopped. */
	public int getAppUsageActivityCount() {
		return appUsageActivityCount;
	}

	public synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return ElbedorImageLoader.getInstance();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		String trigger = activity.getIntent().getStringExtra(EXTRA_APP_LAUNCH_TRIGGER);
		if (trigger != null) {
			appLaunchTrigger = trigger;
		}
	}

	/** The app comes to the front when the first of its activities starts: that is an app launch. */
	@Override
	public void onActivityStarted(Activity activity) {
		if (appUsageActivityCount++ == 0) {
			TrackingManager.getInstance().trackAppLaunchEvent(this);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		appUsageActivityCount--;
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
