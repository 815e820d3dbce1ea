/*
 * Robolectric tests of the newer SettingsActivity, each run in a new process. row finds a
 * SettingsItemView by its title text. One test changes the switches and the distance unit, then
 * recreates the screen to check that the values were stored. One uses a shadow ContextImpl that
 * adds an SD card, picks it as storage and waits for the installed guide to move there. The others
 * follow the community rows to a support mail, and open the debug rows with five logo taps and
 * copy the installation id.
 */
package com.elbedor.android.citymaps2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.ui.activities.SelectMapStorageActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.activities.SettingsCommunityActivity;
import com.elbedor.android.lib.ui.views.SettingsItemView;
import com.google.firebase.installations.FirebaseInstallations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The newer settings: the switches, the distance units, the storage location and the debug rows. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Context app;

	@Before
	public void newProcess() throws Exception {
		AppStart.newProcess();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The title is compared with the resolved string, so the lookup follows the locale. Each child
	 * is expected to hold the title view; the method throws AssertionError naming the title when
	 * no row matches.
	 */
	private static SettingsItemView row(Activity settings, int title) {
		ViewGroup rows = settings.findViewById(R.id.settings_ll_items);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView rowTitle = rows.getChildAt(i).findViewById(R.id.view_settings_time_tv_title);
			if (rowTitle.getText().toString().equals(settings.getString(title))) {
				return (SettingsItemView) rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + settings.getString(title));
	}

	@Test
	public void theSwitchesAndUnitsAreStoredForTheCodeThatUsesThem() {
		// The wiki setting's default is not fixed here, so it is recorded and expected to be
		// flipped later.
		boolean wiki = PreferenceHelper.getInstance(app).isDownloadWikiAlongWithMapEnabled();
		assertTrue(TrackingManager.getInstance().isUsageTrackingEnabled());
		// Imperial is the default for the tests' en-US locale, so choosing metric is an actual
		// change.
		assertFalse(PreferenceHelper.getInstance(app).isMetricUnit());
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getDefaultIntent(app)).setup();
		SettingsActivity settings = controller.get();
		assertTrue(row(settings, R.string.usage_tracking).isChecked());
		row(settings, R.string.usage_tracking).performClick();
		row(settings, R.string.settings_download_wiki_with_map).performClick();
		row(settings, R.string.distance_units).performClick();
		AlertDialog units = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// metric, the unit that is not the default on the tests' en-US device
		shadowOf(units.getListView()).performItemClick(0);
		units.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's callback update the row's subtitle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unit_metric),
				((TextView) row(settings, R.string.distance_units).findViewById(R.id.view_settings_time_tv_sub)).getText().toString());
		// The screen is destroyed so the stored values can be checked apart from it, and then read
		// back by a new screen.
		controller.pause().stop().destroy();

		assertFalse(TrackingManager.getInstance().isUsageTrackingEnabled());
		assertEquals(!wiki, PreferenceHelper.getInstance(app).isDownloadWikiAlongWithMapEnabled());
		assertTrue(PreferenceHelper.getInstance(app).isMetricUnit());
		settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getDefaultIntent(app)).setup().get();
		assertFalse(row(settings, R.string.usage_tracking).isChecked());
		assertEquals(app.getString(R.string.unit_metric),
				((TextView) row(settings, R.string.distance_units).findViewById(R.id.view_settings_time_tv_sub)).getText().toString());
	}

	/** A device with an SD card: the app's external files are on both storages. */
	@Implements(className = "android.app.ContextImpl")
	public static class ShadowContextWithSdCard extends ShadowContextImpl {
		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String type) {
			// Returns two directories, the usual external files directory and an "sdcard"
			// directory added through ShadowEnvironment, so the app sees two storage locations.
			return new File[] { getExternalFilesDir(type), ShadowEnvironment.addExternalDir("sdcard") };
		}
	}

	@Test
	@Config(shadows = ShadowContextWithSdCard.class)
	public void theStorageChoiceMovesTheMapsToThePickedLocation() throws Exception {
		ViennaGuide.install();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getStorageSettingsIntent(app)).setup().get();
		// The storage intent makes the settings screen start the picker for a result right away.
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SelectMapStorageActivity.class.getName(), pick.intent.getComponent().getClassName());

		SelectMapStorageActivity picker = Robolectric.buildActivity(SelectMapStorageActivity.class, pick.intent).setup().get();
		RadioGroup options = picker.findViewById(R.id.rg_storage_options);
		assertEquals(2, options.getChildCount());
		// The first option is the current storage; clicking the second makes the picker finish
		// with its result.
		assertTrue(((RadioButton) options.getChildAt(0)).isChecked());
		((RadioButton) options.getChildAt(1)).performClick();
		assertTrue(picker.isFinishing());
		// Robolectric does not pass a finished activity's result back on its own, so the picker's
		// result is delivered to the settings screen here.
		shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// The expected new location is maps/<map id> under the second storage location's
		// directory.
		File target = new File(MapManager.getInstance().getStorageLocations(app).get(1).getDirectory(), "maps/" + ViennaGuide.MAP_ID);
		// The move runs in the background, so this idles up to 200 times until the map reports its
		// new directory.
		for (int i = 0; i < 200 && !target.equals(MapManager.getInstance().getDownloadedMap(ViennaGuide.MAP_ID).getDirectory()); i++) {
			AppStart.idle();
		}
		assertEquals(target, MapManager.getInstance().getDownloadedMap(ViennaGuide.MAP_ID).getDirectory());
		// The map's index file arrived at the new location.
		assertTrue(new File(target, "vienna.idx").exists());
	}

	@Test
	public void theCommunityRowsReachSupportByMail() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getDefaultIntent(app)).setup().get();
		row(settings, R.string.elbedor_community).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(SettingsCommunityActivity.class.getName(), next.getComponent().getClassName());

		SettingsCommunityActivity community = Robolectric.buildActivity(SettingsCommunityActivity.class, next).setup().get();
		row(community, R.string.contact_elbedor_support).performClick();
		Intent mail = shadowOf(community).getNextStartedActivity();
		// Support is reached through an ACTION_SEND intent with a fixed subject.
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Android Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void fiveQuickTapsOnTheLogoShowTheDebugRows() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getDefaultIntent(app)).setup().get();
		ViewGroup rows = settings.findViewById(R.id.settings_ll_items);
		int before = rows.getChildCount();
		// Five taps in a row show the debug rows, which add four rows to the list.
		for (int i = 0; i < 5; i++) {
			settings.findViewById(R.id.settings_iv_ulmonlogo).performClick();
		}
		assertEquals(before + 4, rows.getChildCount());

		row(settings, R.string.settings_debug_copy_firebase_instanceid).performClick();
		AppStart.idle();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds the Firebase installation id, which is read from the completed
		// task's result.
		assertEquals(FirebaseInstallations.getInstance().getId().getResult(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
