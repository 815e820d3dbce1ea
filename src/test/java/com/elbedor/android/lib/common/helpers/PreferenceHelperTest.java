/*
 * Checks that the PreferenceHelper getters read the settings written by FrameworkHelper and by
 * direct keys. AppStart.newProcess runs before each test so each one starts as a fresh process,
 * and the default locale is restored afterwards. It also checks that UnitHelper formats distances
 * by the metric setting.
 */
package com.elbedor.android.lib.common.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elbedor.android.citymaps2go.AppStart;
import com.elbedor.android.lib.FrameworkHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The settings the new screens read are the ones the launch and the map provider write. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

	/**
	 * All tests read and write the application's shared preferences through this one context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final Locale before = Locale.getDefault();

	@Before
	public void newProcess() throws Exception {
		AppStart.newProcess();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(before);
	}

	@Test
	public void userTrackingFollowsTheConsentOfTheLaunch() {
		// Before any answer, tracking counts as enabled. The static getter and the instance getter
		// read the same setting.
		assertTrue("no answer yet counts as consent", PreferenceHelper.isUserTrackingEnabled(context));
		FrameworkHelper.disableUserTracking(context);
		assertFalse(PreferenceHelper.getInstance(context).isUserTrackingEnabled());
		FrameworkHelper.enableUserTracking(context);
		assertTrue(PreferenceHelper.isUserTrackingEnabled(context));
	}

	@Test
	public void mapLimitIsTheProvidersUntilThePlusPackage() {
		// With no maxmaps key stored yet, the limit is 5.
		assertEquals(5, PreferenceHelper.getMaxNumberOfMaps(context));
		assertTrue(PreferenceHelper.currentlyHasLimitations(context));
		// commit() writes synchronously, so the next read already sees 10.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("maxmaps", 10).commit();
		assertEquals(10, PreferenceHelper.getMaxNumberOfMaps(context));
		// The pro flag overrides any stored limit: -1 stands for no limit, and
		// currentlyHasLimitations turns false.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro", true).commit();
		assertEquals(-1, PreferenceHelper.getMaxNumberOfMaps(context));
		assertFalse(PreferenceHelper.currentlyHasLimitations(context));
	}

	@Test
	public void distancesFollowTheUnitSetting() {
		// The UK locale gives '.' as the decimal point in the distances below.
		Locale.setDefault(Locale.UK);
		PreferenceHelper.getInstance(context).setIsMetricUnit(true);
		assertEquals("850 m", UnitHelper.getFormattedDistance(context, 850));
		// From 1 km up, kilometres get one decimal: 1234 m gives 1.2 km. From 10 km up there are
		// none: 12345 m gives 12 km.
		assertEquals("1.2 km", UnitHelper.getFormattedDistance(context, 1234));
		assertEquals("12 km", UnitHelper.getFormattedDistance(context, 12345));
		// A negative distance gives an empty string.
		assertEquals("", UnitHelper.getFormattedDistance(context, -1));
		PreferenceHelper.getInstance(context).setIsMetricUnit(false);
		// In imperial units, 100 m × 3.28084 = 328.08, shown as 328 ft.
		assertEquals("328 ft", UnitHelper.getFormattedDistance(context, 100));
		// 2000 m / 1609.344 = 1.24, shown as 1.2 mi.
		assertEquals("1.2 mi", UnitHelper.getFormattedDistance(context, 2000));
	}
}
