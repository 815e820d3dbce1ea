/*
 * Static Android helpers used by activities: network and location checks, action-bar flags, search
 * intents, dialogs, and starting the map, POI and store screens. getRecentLocation takes the
 * newest last-known fix from all providers and rejects it when older than ten minutes, while
 * isBetterLocation weighs a new reading against the current best by age, accuracy and provider.
 * Consent to remote error tracking is stored in the default shared preferences and mirrored into a
 * static flag on LaunchActivity. The search helpers read a Bundle stored under "app_data" in the
 * incoming intent.
 */
package com.elbedor.android.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.view.MenuCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.elbedor.android.lib.poi.entities.Place;
import com.elbedor.android.lib.ui.activities.PoiActivity;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.LaunchActivity;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.model.MapObject;
import com.elbedor.android.lib.ui.activities.PoiDetailActivity;
import com.elbedor.android.util.renderer.DeviceHelper;

public class FrameworkHelper {

	/**
	 * Connecting counts as online; no active network gives false.
	 */
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}

	
	/**
	 * Chooses the tablet or normal activity class from the MapProvider singleton's mode; a null
	 * intent is left alone.
	 */
	public static void setClass(Activity activity, Intent intent, Class<?> tabletClass, Class<?> normalClass) {
		if (intent != null) {
			if (MapProvider.getInstance().isTabletMode()) {
				intent.setClass(activity, tabletClass);
			} else {
				intent.setClass(activity, normalClass);
			}
		}
	}
	
	/**
	 * Stores consent as 1 under "userconsent" (disableUserTracking writes -1) with a synchronous
	 * commit whose result is logged, and sets LaunchActivity.remoteErrorTrackingEnabled so the
	 * change also applies in the running process.
	 */
	public static void enableUserTracking(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ok = prefs.edit().putInt("userconsent", 1).commit();
    	LaunchActivity.remoteErrorTrackingEnabled = true;
        Logger.d("AppLaunchActivity.checkUserConsent", "stored yes to user consent preferences, success:" + ok);
	}

	public static void disableUserTracking(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean ok = prefs.edit().putInt("userconsent", -1).commit();
    	LaunchActivity.remoteErrorTrackingEnabled = false;
        Logger.d("AppLaunchActivity.checkUserConsent", "stored no to user consent preferences, success:" + ok);
	}

	public static void showAsMenuAction(int id, Menu menu) {
		MenuCompat.setShowAsAction(
            menu.findItem(id),
            MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	/**
	 * How many meters worse isBetterLocation still accepts for a newer fix from the same provider.
	 */
	private static final int CONF_METERS_MAXACCURACY_TO_KEEP_LASTLOCATIONFIX = 200;
	/**
	 * 2 * 1000 * 60 = 120000 ms, that is two minutes, matching Location.getTime() deltas.
	 */
	private static final int CONF_MS_MAXAGE_TO_KEEP_LASTLOCATIONFIX = 2 * 1000 * 60;
	/**
	 * Maximum age in seconds of a last-known fix for getRecentLocation; 600 s is 600000 ms, ten
	 * minutes.
	 */
	private static final long CONF_SECS_MAX_LASTFIX_AGE = 600;

	public static boolean isKnownUserLocation(Activity activity) {
		return getRecentLocation(activity) != null;
	}

	/**
	 * Asks every provider, enabled or not, for its last-known fix and keeps the one with the
	 * latest timestamp, regardless of accuracy. A fix taken 700000 ms ago is rejected because
	 * 700000 > 600 * 1000, and null is returned; null also means no provider had a fix.
	 */
	public static Location getRecentLocation(Activity activity) {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    	Location bestLocation = null;
        for (String provider : locationManager.getProviders(false)) {
                Location currentLocation = locationManager.getLastKnownLocation(provider);
				if (currentLocation != null && (bestLocation == null || currentLocation.getTime() > bestLocation.getTime())) {
            		bestLocation = currentLocation;
                }
        }
		if (bestLocation == null) {
			return null;
		} else {
            long time = bestLocation.getTime();
            long age = System.currentTimeMillis() - time;
            Logger.d("gotoLastKnownPosition", "age:"+age + " provider:" + bestLocation.getProvider());
            if (age > CONF_SECS_MAX_LASTFIX_AGE * 1000) {
            	Logger.d("gotoLastKnownPosition", "last fix was too old: " + age);
            	return null;
            }
            return bestLocation;
		}

	}

	/**
	 * Replaces the IF_ROOM flag set by showAsMenuAction with the collapse-action-view flag alone,
	 * so the item no longer asks for room in the action bar.
	 */
	public static void hideAsMenuAction(int id, Menu menu) {
		MenuCompat.setShowAsAction(
            menu.findItem(id),
            MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Expects an "app_data" bundle in the search intent; the query is copied into that bundle,
	 * which then becomes the extras of a new ACTION_SEARCH intent with no target component.
	 */
	public static Intent getSearchFragmentIntent(Intent intent) {
		Bundle bundle = intent.getBundleExtra("app_data");
		bundle.putString(SearchManager.QUERY, intent.getStringExtra(SearchManager.QUERY));
		Intent fragmentIntent = new Intent();
		fragmentIntent.setAction(Intent.ACTION_SEARCH);
		fragmentIntent.putExtras(bundle);
		return fragmentIntent;
	}


	/**
	 * True only when the "app_data" bundle exists and its "searchtarget" equals actionTarget;
	 * actionTarget must be non-null.
	 */
	public static boolean isMatchingFragmentSearch(Intent intent, String actionTarget) {
		Bundle bundle = intent.getBundleExtra("app_data");
		return bundle != null ? actionTarget.equals(bundle.getString("searchtarget")) : false;
	}


	/**
	 * Converts Dip to Pixel
	 */
	public static int fromDipToPx(int dip) {
		// The product is truncated: with density 1.5, 10 dip gives 15 px and 3 dip gives 4 px
		// (from 4.5).
		return (int) (dip * DeviceHelper.getInstance().getDeviceDensity());	
	}

	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) { 
		boolean betterLocation = false; 
	    if (currentBestLocation == null) { 
	        // A new location is always better than no location 
	        betterLocation = true; 
	    } else { 
	        // Check whether the new location fix is newer or older 
	        long timeDelta = location.getTime() - currentBestLocation.getTime(); 
	        // With the 120000 ms limit, a fix 150000 ms newer wins outright and one 150000 ms
	        // older loses outright, whatever their accuracy.
	        boolean isSignificantlyNewer = timeDelta > CONF_MS_MAXAGE_TO_KEEP_LASTLOCATIONFIX; 
	        boolean isSignificantlyOlder = timeDelta < -CONF_MS_MAXAGE_TO_KEEP_LASTLOCATIONFIX; 
	        boolean isNewer = timeDelta > 0; 
	        
	        if (isSignificantlyNewer) { 
	            betterLocation = true; 
	        } else if (isSignificantlyOlder) { 
	            betterLocation = false; 
	        } else { // Check whether the new location fix is more or less accurate 
	        	// The float difference is truncated to whole meters, so 20.7 against 20.2 gives 0
	        	// and counts as neither more nor less accurate.
	        	int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy()); 
	        	boolean isLessAccurate = accuracyDelta > 0; 
	        	boolean isMoreAccurate = accuracyDelta < 0; 
	        	boolean isSignificantlyLessAccurate = accuracyDelta > CONF_METERS_MAXACCURACY_TO_KEEP_LASTLOCATIONFIX; 
	        	boolean isFromSameProvider = isSameProvider(location.getProvider(), 
	        	currentBestLocation.getProvider()); 
	        	
	        	// Within two minutes, a more accurate fix wins even if it is older, a newer fix
	        	// wins if it is not less accurate, and a newer but less accurate fix wins only
	        	// from the same provider and at most 200 m worse. E.g. 60000 ms newer with 30 m
	        	// against 20 m: the delta is 10, so from the same provider the result is true and
	        	// from another provider false.
	        	if (isMoreAccurate) { 
	        		betterLocation = true; 
	        	} else if (isNewer && !isLessAccurate) { 
	        		betterLocation = true; 
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) { 
               		betterLocation = true; 
               	}
           }
	   	} 
	return betterLocation;
	}
	 
	 /** Checks whether two providers are the same */
	 private static boolean isSameProvider(String provider1, String provider2) {
		 // Two null providers count as the same provider.
		 if (provider1 == null) {
			 return provider2 == null;
	    }
	    return provider1.equals(provider2);
	 }


	/**
	 * The dialog is already shown when returned and the user cannot cancel it, so the caller has
	 * to update its progress and dismiss it.
	 */
	public static ProgressDialog getProgressDialog(String text, Activity activityContext) {
		ProgressDialog mProgressDialog = new ProgressDialog(activityContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(text);
		mProgressDialog.setProgress(0);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		return mProgressDialog;
	}


	public static NotificationManager getNotificationManager(Activity activityContext) {
		String ns = Context.NOTIFICATION_SERVICE;
		return (NotificationManager) activityContext.getSystemService(ns);
	}


	/** Shows a map on the main screen, with the POIs or bookmarks that the extras name. */
	public static void startViewMapActivity(Activity activity, int mapId, Bundle extras) {
		CityMaps2GoActivity.startViewMapActivity(activity, mapId, extras);
	}

	/** The details of a map object of that map. */
	public static void startViewPoiDetailActivity(Activity activity, int mapId, MapObject mapObject) {
		activity.startActivity(new Intent(activity, PoiDetailActivity.class)
				.putExtra(PoiDetailActivity.EXTRA_CURRENT_MAP_ID, mapId)
				.putExtra(PoiDetailActivity.EXTRA_MAP_OBJECT, mapObject));
	}

	/**
	 * Guide app only: opens the store page of the full app, the guide upsell application id of
	 * the build; without one there is nothing to open.
	 */
	public static void startGuideToCmtgUpsell(Activity activity, String trigger) {
		String appId = ElbedorBuildConfig.getGuideUpsellApplicationId();
		Logger.d("FrameworkHelper.startGuideToCmtgUpsell", "trigger:" + trigger + ", app:" + appId);
		if (appId != null) {
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
			} catch (ActivityNotFoundException e) {
				// Thrown when no installed app handles the market: link; the failure is only
				// logged.
				Logger.w("FrameworkHelper.startGuideToCmtgUpsell", "no store app");
			}
		}
	}

	/**
	 * Asks first, then {@link #startGuideToCmtgUpsell(Activity, String)}.
	 */
	public static void startGuideToCmtgUpsellDialog(final Activity activity, final String trigger) {
		// No dialog is built for a missing or finishing activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Cancel has no listener and only closes the dialog; only the positive button goes on to
		// the store.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.guide_upsell_popup_dialog_title)
				.setMessage(R.string.guide_upsell_popup_dialog_body)
				.setPositiveButton(R.string.guide_upsell_popup_dialog_cta, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startGuideToCmtgUpsell(activity, trigger);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** The screen of a place; the channel names where it was opened. */
	public static void startViewPoiActivity(Activity activity, Place place, String channel) {
		activity.startActivity(PoiActivity.getDefaultIntent(activity, place, null, null));
	}
}
