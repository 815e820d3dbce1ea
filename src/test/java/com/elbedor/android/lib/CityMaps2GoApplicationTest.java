package com.elbedor.android.lib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The application knows what launched the app and how many of its activities are in use. */
@RunWith(RobolectricTestRunner.class)
public class CityMaps2GoApplicationTest {

	@Test
	public void launchTriggerAndActivitiesInUse() {
		CityMaps2GoApplication app = CityMaps2GoApplication.get();
		assertEquals("normal", app.getAppLaunchTrigger());
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class,
				new Intent().putExtra("app_launch_trigger", "geofence")).create().start();
		assertEquals("geofence", app.getAppLaunchTrigger());
		assertEquals(1, app.getAppUsageActivityCount());
		controller.stop();
		assertEquals(0, app.getAppUsageActivityCount());
	}
}
