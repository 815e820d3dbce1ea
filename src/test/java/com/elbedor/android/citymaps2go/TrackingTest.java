/*
 * Checks that app events reach the trackers' SDKs and the events content provider, that turning
 * usage tracking off keeps both unchanged, and that campaign codes from the install-referrer
 * broadcast or from Adjust are stored and redeemed when the map shows. Each test begins with
 * AppStart.newProcess and an emptied PlayStore. restoreAPurchase and sendCampaign drive the app's
 * purchase and referrer paths, and storedEvents polls the events store because a tracking thread
 * writes the events.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.ResponseData;
import com.android.billingclient.api.PlayStore;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.RedeemFragment;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.maps.MapProvider;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.facebook.appevents.AppEventsLogger;
import com.foursquare.api.types.Venue;
import com.foursquare.pilgrim.CurrentPlace;
import com.foursquare.pilgrim.PilgrimSdk;
import com.foursquare.pilgrim.PilgrimSdkPlaceNotification;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.localytics.android.Localytics;
import com.localytics.android.ReferralReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The app's usage tracking: its events store (uploaded by the hub), the trackers' SDKs, the opt-out, the install campaign. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/**
	 * Read after newProcess in each setup, so it is the application of that start.
	 */
	private Application app;

	@Before
	public void start() throws Exception {
		AppStart.newProcess();
		app = RuntimeEnvironment.getApplication();
		// Clearing leaves no products or purchases behind from another test, so only what
		// restoreAPurchase adds can be restored.
		PlayStore.clear();
	}

	/** The Play account holds PRO, which the inventory query of the app restores. */
	private static void restoreAPurchase() throws InterruptedException {
		// The product is listed at 4,990,000 micros, which is 4.99 in EUR, and bought on the
		// account; the inventory query then finds and restores it once the looper has run.
		PlayStore.addProduct("plus", "€4.99", 4_990_000, "EUR");
		PlayStore.addPurchase("plus");
		ElbedorIAPHandler.getInstance().queryInventory();
		AppStart.idle();
		assertTrue(ElbedorProduct.PRO.isUnlocked());
	}

	/** The attributes of the stored events of that name, once the tracking thread has stored them. */
	private List<String> storedEvents(String name, int expected) throws InterruptedException {
		List<String> events = new ArrayList<>();
		// Re-queries every 20 ms, at most 100 times, about 2 s, clearing the list each round so it
		// holds one query's rows; it stops once the expected count is reached, and otherwise
		// returns what it found, possibly nothing, which the opt-out test relies on.
		for (int i = 0; i < 100 && events.size() < expected; i++) {
			Thread.sleep(20);
			events.clear();
			try (Cursor c = app.getContentResolver().query(EventsContract.Events.getContentUri(), new String[] { "attributes" }, "name=?",
					new String[] { name }, null)) {
				while (c.moveToNext()) {
					events.add(c.getString(0));
				}
			}
		}
		return events;
	}

	@Test
	public void aScreenViewAndAPurchaseReachTheTrackersAndTheEventsStore() throws Exception {
		Robolectric.buildActivity(AllMapsActivity.class, new Intent(app, AllMapsActivity.class)).setup();
		// The continents list of AllMapsActivity tags its screen under the fragment's class name
		// with a suffix.
		assertTrue(Localytics.getTaggedScreens().contains("com.elbedor.android.lib.ui.fragments.AllMapsListFragment_Continents"));
		// the first screen to start is the app's launch
		List<String> launch = storedEvents("App_launch", 1);
		assertEquals(1, launch.size());
		assertTrue(launch.get(0), launch.get(0).contains("\"app_launch_trigger\":\"normal\""));

		restoreAPurchase();

		List<String> stored = storedEvents("In_app_purchase", 1);
		assertEquals(1, stored.size());
		// The restored purchase is stored with state Restored and the play store; login_state is
		// only checked for presence, not its value.
		assertTrue(stored.get(0), stored.get(0).contains("\"in_app_purchase_completion_state\":\"Restored\""));
		assertTrue(stored.get(0), stored.get(0).contains("\"app_store\":\"play\""));
		assertTrue(stored.get(0), stored.get(0).contains("\"login_state\":"));
		Bundle firebase = FirebaseAnalytics.getInstance(app).getLastEvent("In_app_purchase");
		assertEquals("plus", firebase.getString("in_app_purchase_name"));
		assertNotNull(AppEventsLogger.getLastEvent("In_app_purchase"));

		// a place that Pilgrim detects is told to the hub alone
		PilgrimSdk.notifyPlace(new PilgrimSdkPlaceNotification(new CurrentPlace(new Venue("4b05a2b1f964a520"))));
		List<String> venue = storedEvents("Fsq_pilgrim_handle_place_notification", 1);
		assertTrue(venue.get(0), venue.get(0).contains("\"venue_id\":\"4b05a2b1f964a520\""));
	}

	@Test
	public void nothingIsTrackedOnceTheUserHasTurnedTrackingOff() throws Exception {
		// the settings' switch
		TrackingManager.getInstance().setUsageTrackingEnabled(false);
		// The last events and the tagged screens are taken after the switch but before the
		// actions, so getting back the very same objects, checked with assertSame, shows nothing
		// new was sent.
		Bundle firebase = FirebaseAnalytics.getInstance(app).getLastEvent("In_app_purchase");
		Bundle facebook = AppEventsLogger.getLastEvent("In_app_purchase");
		List<String> screens = Localytics.getTaggedScreens();

		Robolectric.buildActivity(AllMapsActivity.class, new Intent(app, AllMapsActivity.class)).setup();
		restoreAPurchase();

		assertEquals(screens, Localytics.getTaggedScreens());

		// No row ever arrives here, so storedEvents waits its full time and returns an empty list.
		assertTrue(storedEvents("In_app_purchase", 1).isEmpty());
		assertSame(firebase, FirebaseAnalytics.getInstance(app).getLastEvent("In_app_purchase"));
		assertSame(facebook, AppEventsLogger.getLastEvent("In_app_purchase"));
		assertFalse(TrackingManager.getInstance().isUsageTrackingEnabled());
	}

	@Test
	public void theCampaignBroadcastStoresItsRedeemCode() throws Exception {
		// The app stores the utm_content of the URL-encoded referrer as its redeem code, and both
		// referrer receivers get the same broadcast.
		sendCampaign("SPRING24");

		assertEquals("SPRING24", PreferenceManager.getDefaultSharedPreferences(app).getString("campaign_reddem_code", null));
		assertNotNull(ReferralReceiver.getLastReceived());
		assertNotNull(CampaignTrackingReceiver.getLastReceived());

		// Adjust's answer names the creative of its campaign
		Adjust.deliverResponse(new ResponseData(true, "AUTUMN25"));
		// A code in Adjust's answer replaces the one the referrer stored.
		assertEquals("AUTUMN25", PreferenceManager.getDefaultSharedPreferences(app).getString("campaign_reddem_code", null));
	}

	private void sendCampaign(String code) throws Exception {
		// setPackage keeps the broadcast to the app's own receivers; idling lets them run before
		// the caller checks.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", URLEncoder.encode("utm_source=partner&utm_content=" + code, "UTF-8")));
		AppStart.idle();
	}

	@Test
	public void theCampaignsCodeIsRedeemedWhenTheMapShows() throws Exception {
		AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get().finish();
		NewerMapScreenTest.installVienna();
		// The allowed map count before redeeming; the info-screen code raises it by 5.
		int maxMaps = MapProvider.getInstance().getMaxMapCountPreference();
		// received before the map shows
		sendCampaign(RedeemFragment.REDEEM_CODE_INFOSCREEN);
		// Showing the map redeems the stored code and removes it from the preferences, so it
		// cannot be redeemed a second time.
		NewerMapScreenTest.showVienna();
		assertEquals(maxMaps + 5, MapProvider.getInstance().getMaxMapCountPreference());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("campaign_reddem_code", null));

		// received while it shows
		sendCampaign("nocode");
		// A code received while the map shows is tried at once: an unknown code brings up the
		// redeem_invalid dialog and is removed as well.
		assertEquals(app.getString(R.string.redeem_invalid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("campaign_reddem_code", null));
	}
}
