/*
 * Robolectric tests of the older list-based settings, which are reached from the main activity's
 * options menu, and the screens that follow from them. Before each test the app is started and the
 * main activity is kept. settings() selects the menu item and follows the started intent to
 * ListSettingsActivity. label renders a row through the adapter and tap clicks a row and returns
 * the intent it started. The tests cover the rows and their targets, the missing redeem row when
 * the plus package is held, the tracking checkbox, a help page loaded from assets, and redeem
 * refusing codes.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.CommunitySettingsActivity;
import com.elbedor.android.lib.activities.LaunchActivity;
import com.elbedor.android.lib.activities.ListHelpActivity;
import com.elbedor.android.lib.activities.ListSettingsActivity;
import com.elbedor.android.lib.activities.RedeemActivity;
import com.elbedor.android.lib.activities.ViewHelpActivity;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.maps.MapProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The old settings list and the screens it leads to: community, copyright and help pages, redeem. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsScreensTest {

	private CityMaps2GoActivity main;

	@Before
	public void start() throws Exception {
		main = AppStart.next(AppStart.launch().get(), CityMaps2GoActivity.class).get();
	}

	private ListSettingsActivity settings() throws Exception {
		// Selecting the menu item starts the settings screen; AppStart.next follows that started
		// intent.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		return AppStart.next(main, ListSettingsActivity.class).get();
	}

	/**
	 * getView with no convertView builds a fresh row, so labels can be read without a layout pass.
	 */
	private static String label(ListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.listitem_settings_label)).getText().toString();
	}

	/**
	 * Clicks a row, passing its index as both position and id, and returns the intent the screen
	 * started, or null if it started none.
	 */
	private static Intent tap(Activity screen, int row) {
		ListView list = screen.findViewById(R.id.listsettings_list);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void settingsLeadToCommunityRedeemAndCopyright() throws Exception {
		ListSettingsActivity screen = settings();
		ListView list = screen.findViewById(R.id.listsettings_list);
		assertEquals(5, list.getCount());
		assertEquals("Redeem code", label(list, 1));
		assertTrue(label(list, 4).endsWith(" Version: 3.13.1"));

		Intent community = tap(screen, 0);
		// The community screen is opened by action, not by component.
		assertEquals("com.elbedor.settingscommunity", community.getAction());
		Activity communityScreen = Robolectric.buildActivity(CommunitySettingsActivity.class, community).setup().get();
		// The first community row opens its web page through ACTION_VIEW.
		Intent facebook = tap(communityScreen, 0);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("https://www.facebook.com/examplemaps", facebook.getDataString());

		assertEquals(RedeemActivity.class.getName(), tap(screen, 1).getComponent().getClassName());
		Intent copyright = tap(screen, 3);
		assertEquals(ViewHelpActivity.class.getName(), copyright.getComponent().getClassName());
		assertEquals("copyright.html", copyright.getStringExtra("helpfile"));
	}

	@Test
	public void withThePlusPackageThereIsNoRedeemRow() throws Exception {
		// With the plus package the redeem row is left out, so the tracking row moves up to index
		// 1 and four rows remain.
		MapProvider.getInstance().setPlusPackage(true);
		ListView list = settings().findViewById(R.id.listsettings_list);
		assertEquals(4, list.getCount());
		assertEquals("Send anonymous usage data", label(list, 1));
	}

	@Test
	public void theTrackingCheckboxSwitchesTracking() throws Exception {
		ListView list = settings().findViewById(R.id.listsettings_list);
		// The tracking checkbox sits in row 2 and is checked by default.
		CheckBox box = list.getAdapter().getView(2, null, list).findViewById(R.id.listitem_settings_checkbox);
		assertTrue(box.isChecked());

		// One click turns off both the static error-tracking flag and the stored preference; a
		// second click turns the preference back on.
		box.performClick();
		assertFalse(LaunchActivity.remoteErrorTrackingEnabled);
		assertFalse(PreferenceHelper.getInstance(main).isUserTrackingEnabled());
		box.performClick();
		assertTrue(PreferenceHelper.getInstance(main).isUserTrackingEnabled());
	}

	@Test
	public void aHelpTopicOpensItsPage() throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		ListHelpActivity topics = AppStart.next(main, ListHelpActivity.class).get();
		Intent page = tap(topics, 3);
		assertEquals("ulmonhelp_roaming.html", page.getStringExtra("helpfile"));

		ViewHelpActivity help = Robolectric.buildActivity(ViewHelpActivity.class, page).setup().get();
		WebView web = help.findViewById(R.id.help);
		// The help page is loaded from the language folder "en" of the assets, followed by the
		// file name from the intent.
		assertEquals("file:///android_asset/lib/help/en/ulmonhelp_roaming.html", shadowOf(web).getLastLoadedUrl());
		// Reads the asset itself, to check that the page exists and is the roaming page.
		try (InputStream in = help.getAssets().open("lib/help/en/ulmonhelp_roaming.html")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Roaming</h1>"));
		}
	}

	/**
	 * Types the code and clicks the second child of the field's parent, which depends on the
	 * layout's order. It then idles, reads the latest dialog's message and closes the dialog with
	 * its positive button, returning the message.
	 */
	private static String redeem(RedeemActivity screen, String code) throws Exception {
		EditText field = screen.findViewById(R.id.redeem_code);
		field.setText(code);
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		AppStart.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return message;
	}

	@Test
	public void redeemRefusesAnInvalidAndAUsedCode() throws Exception {
		// Kept so the test can show that refused codes leave the map limit unchanged.
		int maxMaps = MapProvider.getInstance().getMaxMapCountPreference();
		// a code counts as used once its redeem_<code> mark is stored
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("redeem_spring2013", true).commit();
		CityMaps2GoActivity.startGenericActivity(main, RedeemActivity.class, "com.elbedor.redeem");
		RedeemActivity screen = AppStart.next(main, RedeemActivity.class).get();

		assertEquals("This code is not valid.", redeem(screen, " NoSuchCode "));
		// The mark was stored as "spring2013" while the code is typed as "Spring2013", so it only
		// counts as used if the lookup ignores case.
		assertEquals("This code has already been used.", redeem(screen, "Spring2013"));
		// A refused code leaves the redeem screen open.
		assertFalse(screen.isFinishing());
		assertEquals(maxMaps, MapProvider.getInstance().getMaxMapCountPreference());
		assertFalse(MapProvider.getInstance().hasPlusPackage());
	}
}
