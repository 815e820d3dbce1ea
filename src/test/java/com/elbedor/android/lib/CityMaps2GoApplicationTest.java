package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elbedor.android.citymaps2go.AppStart;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.util.InstallReferrerHandlerKt;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The application knows what launched the app and how many of its activities are in use; its start
 * creates the notification channels and asks the Play Store for the install referrer.
 */
@RunWith(RobolectricTestRunner.class)
public class CityMaps2GoApplicationTest {

	/** The next test's application starts as in a new process. */
	@After
	public void endProcess() throws Exception {
		// Without this, the application state and preferences of one test would carry into the
		// next.
		AppStart.newProcess();
	}

	@Test
	public void launchTriggerAndActivitiesInUse() {
		CityMaps2GoApplication app = CityMaps2GoApplication.get();
		// With no activity started from a trigger, the trigger reads "normal".
		assertEquals("normal", app.getAppLaunchTrigger());
		// An activity started with an app_launch_trigger extra sets the trigger and counts as in
		// use while started. Stopping it brings the count back to 0.
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("app_launch_trigger", "geofence")).create().start();
		assertEquals("geofence", app.getAppLaunchTrigger());
		assertEquals(1, app.getAppUsageActivityCount());
		controller.stop();
		assertEquals(0, app.getAppUsageActivityCount());
	}

	@Test
	public void theStartCreatesTheNotificationChannelsOfARelease() {
		NotificationManager system = CityMaps2GoApplication.get().getSystemService(NotificationManager.class);
		assertEquals("Maps", system.getNotificationChannel("maps").getName());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, system.getNotificationChannel("default").getImportance());
		// The debug channel is absent, so only the release channels exist.
		assertNull(system.getNotificationChannel("debug_location"));
	}

	@Test
	public void theInstallReferrerIsFetchedOnceThePlayStoreAnswers() {
		CityMaps2GoApplication app = CityMaps2GoApplication.get();
		PreferenceHelper preferences = PreferenceHelper.getInstance(app);
		// the start asked without a Play Store on the device: asked again on the next start
		assertFalse(preferences.isInstallReferrerFetched());

		// A Play Store package is registered with the referrer service, its bind action and a
		// binding, so the bind started by getInstallReferrer succeeds.
		ComponentName store = new ComponentName("com.android.vending",
				"com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		PackageInfo storePackage = new PackageInfo();
		storePackage.packageName = store.getPackageName();
		storePackage.versionCode = 80837300;
		packages.installPackage(storePackage);
		packages.addServiceIfNotPresent(store);
		packages.addIntentFilterForService(store, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store), store,
				new IGetInstallReferrerService.Stub() {
					@Override
					public Bundle c(Bundle request) {
						Bundle details = new Bundle();
						// The link is encoded twice. The inner encode gives
						// "citymaps2go%3A%2F%2Fmap%2F1". The outer one turns it into
						// "utm_content%3Dcitymaps2go%253A%252F%252Fmap%252F1" as the referrer
						// parameter's value.
						details.putString("install_referrer", "utm_source=mail&referrer="
								+ Uri.encode("utm_content=" + Uri.encode("citymaps2go://map/1")));
						return details;
					}
				});
		// the app's launcher also opens the link that the campaign names
		IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
		links.addCategory(Intent.CATEGORY_DEFAULT);
		links.addDataScheme("citymaps2go");
		packages.addIntentFilterForActivity(new ComponentName(app, "com.elbedor.android.citymaps2go.MainActivity"), links);

		InstallReferrerHandlerKt.getInstallReferrer(app);
		// The service connection and its answer are handled on the main looper, so it is idled
		// before asserting.
		ShadowLooper.idleMainLooper();

		assertTrue(preferences.isInstallReferrerFetched());
		// no screen is in use yet: the link waits for the app to be used
		assertEquals("citymaps2go://map/1", PreferenceManager.getDefaultSharedPreferences(app)
				.getString("deferred_deep_link_uri", null));
	}
}
