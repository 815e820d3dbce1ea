/*
 * Hooks into the Localytics session lifecycle: just before a session opens it sets custom
 * dimensions (for new sessions only, not resumes), a customer id derived from the hub user id, a
 * recent location and the opt-out flag from the user's tracking preference. The other lifecycle
 * callbacks do nothing. The tagEvent overloads build an attribute map from defaultEventAttributes
 * plus alternating key/value strings and forward it to Localytics. One lazily created instance is
 * shared, and its default attributes are shared with it.
 */
package com.elbedor.android.lib.common.tracking;

import android.location.Location;
import android.os.Parcel;

import com.localytics.android.AnalyticsListener;
import com.localytics.android.Localytics;
import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.location.LocationEngine;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.ElbedorHub;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class LocalyticsListener implements AnalyticsListener {
	/**
	 * Default attributes: tagEvent copies them into a fresh map for each event.
	 */
	Map<String,String> defaultEventAttributes = new HashMap<String,String>();

	private static LocalyticsListener instance = null;

	private LocalyticsListener() {
	}

	public static LocalyticsListener getInstance() {
		if(instance == null) instance = new LocalyticsListener();

		return instance;
	}

	@Override
	public void localyticsSessionWillOpen(boolean isFirst,
			boolean isUpgrade, boolean isResume) {
		CityMaps2GoApplication app = CityMaps2GoApplication.get();

		// determine if currently has limitations
		boolean hasLimitations = PreferenceHelper.currentlyHasLimitations(app);
		String accountBaseType = app.getString(R.string.gradle_elbedor_account_type);

		// Do not broaden last session + session attributes on resume
		if(!isResume) {
			// custom dimension 0: first app start (as yyyy-mm)
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM", Locale.US);
			// Locale.US keeps the year-month text independent of the device language.
			Localytics.setCustomDimension(0, df.format(new Date(PreferenceHelper.getFirstAppstart(app))));

			// custom dimension 1: app type (locked or unlocked)
			Localytics.setCustomDimension(1, hasLimitations ? "CMTG_locked" : "CMTG_unlocked");

			// custom dimension 2: store and status; key: '$store-$product-$status'
			String storeAndStatus = null;
			String store = app.getReviewStore();
			// A null or unlisted store sets no dimension 2 for this session.
			if(store!=null) { switch(store) {
			case "play":
				if(app.isProApp()) storeAndStatus="CMTG_Play_Pro";
				else if(hasLimitations) storeAndStatus="CMTG_Play_Lite_stock";
				else storeAndStatus="CMTG_Play_Lite_unlocked";
				break;
			case "amazon":
				if(app.isProApp()) storeAndStatus="CMTG_Amazon_Pro";
				else if(hasLimitations) storeAndStatus="CMTG_Amazon_Lite_stock";
				else storeAndStatus="CMTG_Amazon_Lite_unlocked";
				break;
			case "samsung": storeAndStatus="CMTG_Samsung_unlocked"; break;
			case "yandex": storeAndStatus="CMTG_Yandex_Lite_stock"; break;
			}}
			if(storeAndStatus!=null) Localytics.setCustomDimension(2, storeAndStatus);

			// custom dimension 3: number of guide saves
			int numSaves = HubDb.queryNumberOfSaves(app.getContentResolver());
			// Negative counts are clamped to 0; up to 10 the exact count is used, then buckets of
			// 5 up to 50 and of 10 up to 100, so 23 gives bucketStart 20 and "21-25", and 57 gives
			// "51-60".
			if(numSaves<0) numSaves=0;
			String range;
			if(numSaves<=10) range = Integer.toString(numSaves);
			else if(numSaves<=50) {
				int bucketStart = numSaves-numSaves%5;
				range = String.format("%d-%d", bucketStart+1,bucketStart+5);
			} else if(numSaves<=100) {
				int bucketStart = numSaves-numSaves%10;
				range = String.format("%d-%d", bucketStart+1,bucketStart+10);
			} else if(numSaves<=200) {
				range="101-200";
			} else {
				range="more than 200";
			}
			Localytics.setCustomDimension(3, range);
		} // !resume

		long hubId = ElbedorHub.getInstance().peekUserId();
		// A hub id of 0 sets no customer id; the debug and stage account types get a "stage"
		// prefix (id 42 becomes stage42), com.elbedor.android.hub gets the bare number, and any
		// other type sets nothing.
		if(hubId!=0) {
			String userIdStr = null;
			switch(accountBaseType) {

			case "com.elbedor.android.debug.hub":
				userIdStr="stage"+Long.toString(hubId);
				break;
			case "com.elbedor.android.stage.hub":
				userIdStr="stage"+Long.toString(hubId);
				break;
			case "com.elbedor.android.hub":
				userIdStr=Long.toString(hubId);
				break;

			}
			if(userIdStr!=null) Localytics.setCustomerId(userIdStr);
		}

		LocationEngine locationEngine = LocationEngine.getInstance(CityMaps2GoApplication.get());
		// With no engine, or no recent location from it, no location is sent for this session.
		Location guessedLocation = locationEngine != null ? locationEngine.getRecentLocation(10 * 60 * 1000) : null;

		if(guessedLocation!=null) {
			// For every account type other than com.elbedor.android.hub, the coordinates are
			// replaced by one of the four fixed points below, picked at random, before the
			// location is passed on.
			if(!accountBaseType.equals("com.elbedor.android.hub")) {
				/* replace the location by one of a few fixed spots to avoid real location tracking */
				double[][] fakeLocs = new double[4][2];
				fakeLocs[0][0] = -21.232894; fakeLocs[0][1] = -159.780849; // polinesian islands
				fakeLocs[1][0] = -10.484817; fakeLocs[1][1] = 105.635341; // australia / asia
				fakeLocs[2][0] = -33.634295; fakeLocs[2][1] = -33.634295; // atlantic ocean
				fakeLocs[3][0] = -54.433582; fakeLocs[3][1] =   3.422214; // antarctica

				Parcel parcel = Parcel.obtain();
				guessedLocation.writeToParcel(parcel, 0);
				guessedLocation = Location.CREATOR.createFromParcel(parcel);

				Random r = new Random();
				int locSelect = r.nextInt(4);
				guessedLocation.setLatitude(fakeLocs[locSelect][0]);
				guessedLocation.setLongitude(fakeLocs[locSelect][1]);
			}
			Localytics.setLocation(guessedLocation);
		}

		// Runs on every session open, resumes included, so a change to the tracking preference
		// takes effect at the next session open.
		Localytics.setOptedOut(!PreferenceHelper.isUserTrackingEnabled(app));
	}

	@Override
	public void localyticsSessionDidOpen(boolean isFirst, boolean isUpgrade, boolean isResume) {
		// ignore
	}

	@Override
	public void localyticsDidTagEvent(String name, Map<String, String> attributes, long customerValueIncrease) {
		// ignore
	}

	public void tagEvent(String event) {
		tagEvent(event, 0, new String[]{});
	}

	public void tagEvent(String event, String... attributes) {
		tagEvent(event, 0, attributes);
	}

	public void tagEvent(String event, long customerValueIncrease, String... attributes) {
		// Copying the defaults gives each event its own map, so per-call attributes never alter
		// defaultEventAttributes, and a call attribute with the same key overrides the default.
		Map<String, String> values = new HashMap<String, String>(defaultEventAttributes);

		if(attributes!=null) {
			int i = 0;
			int size = attributes.length;

			// attributes are given as alternating key/value pairs
			while(i<size) {
				String key = attributes[i++];
				String value = null;
				// An odd-length list maps its last key to null: ("a","1","b") gives a=1 and
				// b=null.
				if(i<size) value = attributes[i++];

				values.put(key, value);
			}
		} // attributes

		// A zero value increase uses the overload without a customer value.
		if(customerValueIncrease!=0L) Localytics.tagEvent(event, values, customerValueIncrease);
		else Localytics.tagEvent(event, values);
	}

	@Override
	public void localyticsSessionWillClose() {
		// ignore
	}
}
