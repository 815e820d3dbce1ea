/*
 * Robolectric tests of the purchase page IAPActivity on a new installation, run against PlayStore,
 * which sells four products and answers purchases unpaid. Before each test the process is
 * restarted, PlayStore is cleared and seeded, and the ElbedorIAPHandler singleton queries the
 * inventory, with pending work drained before any page opens. Each test then opens the page for
 * one product and finds that product's fragment through page(). The tests cover the discount shown
 * on the button and ribbon and its expiry, the buy flow, a restored purchase unlocking features,
 * the market link shown when there is no handler, the feature broadcast, and the discount reminder
 * alarm and notification.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.PlayStore;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.appfeatures.AppFeatureManager;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.userproperties.UserPropertyManager;
import com.elbedor.android.lib.db.HubDb;
import com.elbedor.android.lib.hub.entities.HubUserFeature;
import com.elbedor.android.lib.hub.entities.HubUserProperty;
import com.elbedor.android.lib.service.DiscountReminderService;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.fragments.IAPPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

/**
 * The purchase page on a new installation of the Play lite app, whose store answers unpaid: the
 * store lists PRO at 4.99 and its intro discount's id at 2.99, and Premium at 9.99.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * The application context of the current process; it is replaced in each setup.
	 */
	private Application app;
	/**
	 * The handler singleton taken after the new process starts, so it belongs to this test's
	 * process.
	 */
	private ElbedorIAPHandler iapHandler;

	@Before
	public void newInstallation() throws Exception {
		// The process restarts before PlayStore is cleared, so the handler and PlayStore both
		// start empty for every test.
		AppStart.newProcess();
		app = RuntimeEnvironment.getApplication();
		PlayStore.clear();
		// Prices are given in micros: 4_990_000 is 4.99 EUR. Per the class comment, "plus" is PRO
		// and "pro_discount1" is its intro discount.
		PlayStore.addProduct("plus", "€4.99", 4_990_000, "EUR");
		PlayStore.addProduct("pro_discount1", "€2.99", 2_990_000, "EUR");
		PlayStore.addProduct("prem", "€9.99", 9_990_000, "EUR");
		PlayStore.addProduct("prem_discount2", "€6.99", 6_990_000, "EUR");
		iapHandler = ElbedorIAPHandler.getInstance();
		// Loads the products from PlayStore; the idle lets the asynchronous answer arrive before a
		// page reads prices.
		iapHandler.queryInventory();
		AppStart.idle();
	}

	/**
	 * Opens IAPActivity for one product with the source "test", then idles so prices and discount
	 * state are in place before the caller inspects the page.
	 */
	private static ActivityController<IAPActivity> open(ElbedorProduct product) throws InterruptedException {
		ActivityController<IAPActivity> controller = Robolectric.buildActivity(IAPActivity.class,
				IAPActivity.getIntentForProduct(RuntimeEnvironment.getApplication(), product, "test", null)).setup();
		AppStart.idle();
		return controller;
	}

	/**
	 * Finds the IAPPageFragment whose EXTRA_IAP_PRODUCT argument is the given product; the
	 * instanceof check comes first, so fragments of other types never have their arguments read.
	 */
	private static View page(IAPActivity activity, ElbedorProduct product) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof IAPPageFragment && fragment.getArguments().getSerializable("EXTRA_IAP_PRODUCT") == product) {
				return fragment.getView();
			}
		}
		// Fails the test and names the product when no page for it exists.
		throw new AssertionError("no page of " + product);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Whether the discount ribbon shows across the button's top right corner. */
	private static boolean showsRibbon(View page) {
		View card = page.findViewById(R.id.cvBtnContainer);
		// The card is drawn into an offscreen ARGB bitmap, because the ribbon exists only as
		// drawing and can be checked only through its pixels.
		Bitmap bitmap = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
		card.draw(new Canvas(bitmap));
		// The ribbon's side is the smaller of its maximum width and the card's height, so it fits
		// inside short cards.
		float side = Math.min(card.getResources().getDimension(R.dimen.iap_discount_ribbon_max_width_iap_screen), card.getHeight());
		// Samples one pixel at 0.7 of the side left of the right edge and 0.05 of the side, plus
		// 1, below the top. With a side of 100 px on a 300 px card this is pixel (230, 6).
		int onTheRibbon = bitmap.getPixel((int) (card.getWidth() - 0.7f * side), (int) (0.05f * side) + 1);
		// Exact colour equality, so the sample point must fall on a solid part of the ribbon.
		return onTheRibbon == ContextCompat.getColor(card.getContext(), R.color.iap_discount_ribbon_red);
	}

	@Test
	public void thePageShowsTheDiscountWhileItIsValidAndNotAfterItEnds() throws Exception {
		// a new installation gets PRO's intro discount for a week
		View pro = page(open(ElbedorProduct.PRO).get(), ElbedorProduct.PRO);
		// The button shows the intro price of pro_discount1 (2.99); the regular 4.99 appears in
		// its own view.
		assertEquals("Buy PRO for €2.99", text(pro, R.id.btnBuy));
		assertEquals(View.VISIBLE, pro.findViewById(R.id.llDiscountInfo).getVisibility());
		assertEquals("€4.99", text(pro, R.id.tvRegularPrice));
		assertTrue(showsRibbon(pro));

		// a promotion of Premium for the next two seconds, shared through the user's properties
		long now = System.currentTimeMillis() / 1000;
		// A discount on prem_discount2 (6.99) that became valid a minute ago and ends two seconds
		// from now.
		UserPropertyManager.getInstance().insertOrUpdate(new HubUserProperty("ANDROID_IAP_DISCOUNTS_play_lite",
				"[{\"internalId\":\"spring\",\"sku\":\"prem_discount2\",\"priority\":1,\"storageType\":1,\"discountType\":1,"
						+ "\"notValidBefore\":" + (now - 60) + ",\"notValidAfter\":" + (now + 2) + "}]"));
		// The broadcast tells the app that the user properties changed; the Premium page is opened
		// afterwards, so it sees the promotion.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("user_properties_updated"));
		ActivityController<IAPActivity> controller = open(ElbedorProduct.PREMIUM);
		View premium = page(controller.get(), ElbedorProduct.PREMIUM);
		assertEquals("Buy Premium for €6.99", text(premium, R.id.btnBuy));
		assertTrue(showsRibbon(premium));

		// The validity window was set from the wall clock, so real time has to pass; 2.1 s puts
		// the clock beyond notValidAfter even after now was rounded down to whole seconds.
		Thread.sleep(2100);
		// Pausing and resuming runs the activity's resume path again, after which the page is
		// expected to show the regular price.
		controller.pause().resume();
		AppStart.idle();
		assertEquals("Buy Premium for €9.99", text(premium, R.id.btnBuy));
		// The discount info is GONE rather than INVISIBLE once the discount has ended.
		assertEquals(View.GONE, premium.findViewById(R.id.llDiscountInfo).getVisibility());
		assertFalse(showsRibbon(premium));
	}

	@Test
	public void theBuyButtonReachesTheStoreAndThePageStaysUnpurchased() throws Exception {
		View pro = page(open(ElbedorProduct.PRO).get(), ElbedorProduct.PRO);
		// The click starts the store's buy flow; the idle lets PlayStore's answer come back.
		pro.findViewById(R.id.btnBuy).performClick();
		AppStart.idle();

		// The flow is started for the discount SKU, not for "plus", while the intro discount is
		// valid.
		assertEquals("pro_discount1", PlayStore.getLastFlowProductId());
		assertFalse(ElbedorProduct.PRO.isUnlocked());
		// Because PlayStore answers unpaid, PRO stays locked and the button is enabled again with
		// its discount text.
		assertTrue(pro.findViewById(R.id.btnBuy).isEnabled());
		assertEquals("Buy PRO for €2.99", text(pro, R.id.btnBuy));
	}

	@Test
	public void aPurchaseOfTheAccountIsRestoredAndTheAdsGo() throws Exception {
		View pro = page(open(ElbedorProduct.PRO).get(), ElbedorProduct.PRO);
		assertFalse(AppFeatureManager.getInstance().hasNoAds());

		// Adds a purchase of "plus" to the account and queries again, the way a restore finds an
		// earlier purchase.
		PlayStore.addPurchase("plus");
		iapHandler.queryInventory();
		AppStart.idle();

		assertTrue(ElbedorProduct.PRO.isUnlocked());
		assertFalse(ElbedorProduct.PREMIUM.isUnlocked());
		// The handler acknowledged the restored purchase with the store.
		assertTrue(PlayStore.isAcknowledged("plus"));
		Button buy = pro.findViewById(R.id.btnBuy);
		assertEquals("PRO purchased", buy.getText().toString());
		assertFalse(buy.isEnabled());
		// Unlocking PRO also brings the ad-free feature and unlimited map downloads.
		assertTrue(AppFeatureManager.getInstance().hasNoAds());
		assertTrue(AppFeatureManager.getInstance().hasUnlimitedMapDownloads());
	}

	@Test
	public void aProductThatThisStoreDoesNotSellLinksToTheAppThatHasIt() throws Exception {
		// as on a store without in-app purchases, which has no handler
		AppStart.newProcess();
		// Writes the handler's private static hasInstance field through reflection; if the field
		// is renamed, getDeclaredField throws NoSuchFieldException.
		Field hasInstance = ElbedorIAPHandler.class.getDeclaredField("hasInstance");
		hasInstance.setAccessible(true);
		hasInstance.set(null, true);
		// Robolectric's package manager resolves no activity for an intent by default, so a
		// matching activity is registered for this market URI.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.citymapsfull"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);

		IAPActivity activity = open(ElbedorProduct.PRO).get();
		View pro = page(activity, ElbedorProduct.PRO);
		// The button text carries no price when the page opens in this state.
		assertEquals("Buy PRO", text(pro, R.id.btnBuy));
		pro.findViewById(R.id.btnBuy).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		// The click opens the market URI that was registered above.
		assertEquals(market.getData(), started.getData());
	}

	@Test
	public void aFeatureUpdateRefreshesTheAdFreeState() throws Exception {
		assertFalse(AppFeatureManager.getInstance().hasNoAds());
		// the hub's sync stores the feature, then tells the app
		HubDb.insertOrUpdateUserFeature(app.getContentResolver(), new HubUserFeature("AD_FREE"), false, true);
		assertFalse(AppFeatureManager.getInstance().hasNoAds());

		// setPackage restricts the broadcast to the app's own receivers; the idle delivers it, and
		// only then does hasNoAds turn true.
		app.sendBroadcast(new Intent("com.elbedor.android.citymaps2go.FEATURE_UPDATED").setPackage(app.getPackageName()));
		AppStart.idle();
		assertTrue(AppFeatureManager.getInstance().hasNoAds());
	}

	@Test
	public void theDiscountAlarmRemindsOfTheDiscountBeforeItEnds() throws Exception {
		// both intro discounts end in a week: the reminder of either shows its price
		PlayStore.addProduct("prem_discount1", "€5.99", 5_990_000, "EUR");
		iapHandler.queryInventory();
		AppStart.idle();
		// Posting notifications needs this runtime permission on newer API levels.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// beside the location alarm of the app's start
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Keeps the last scheduled alarm whose saved intent targets DiscountReminderService; if
		// there is none, alarm stays null and the next assertion throws NullPointerException.
		for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
			if (DiscountReminderService.class.getName().equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())) {
				alarm = scheduled;
			}
		}
		// (7 * 24 - 10) h is 158 h, 568,800,000 ms from now; the alarm may differ from that by
		// less than one minute.
		long tenHoursBeforeTheWeekEnds = System.currentTimeMillis() + (7 * 24 - 10) * 3600_000L;
		assertTrue(Math.abs(alarm.getTriggerAtMs() - tenHoursBeforeTheWeekEnds) < 60_000);

		// Runs the service with the alarm's own intent: create(), then startCommand with flags 0
		// and start id 1.
		Robolectric.buildService(DiscountReminderService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification is taken as the reminder.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertTrue(shadowOf(notification).getContentText().toString().startsWith("Now -40%: Only until "));
	}
}
