/*
 * Builds the settings screen as a vertical list of SettingsItemView rows and sends every row tap
 * through the single onClick, which compares the tapped view against the row fields. onCreateView
 * creates the rows and must run before onResume. onResume fills the switches, the units subtitle
 * and the upsell row from stored state, and registers a local broadcast receiver that refreshes
 * the hub user line. onPause unregisters that receiver and writes the two switch states back, so
 * toggles are stored only when the screen pauses. Non-release builds, or five quick logo taps, add
 * debug rows, and long presses on two rows trigger test crashes in non-release builds.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.PreferenceHelper;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.EventsContract;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncCallback;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.SelectMapStorageActivity;
import com.elbedor.android.lib.ui.activities.SettingsCommunityActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.views.SettingsItemView;
import com.elbedor.android.lib.wkb.CrashTester;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends ElbedorFragment implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Request code sent by showSelectStorageDialog and matched in onActivityResult to recognise
	 * the storage picker's result.
	 */
	private static final int REQUEST_STORAGE_LOCATION = 101;
	private LinearLayout llItems;
	private SettingsItemView distanceUnits;
	private SettingsItemView storage;
	private SettingsItemView community;
	private SettingsItemView rate;
	private ImageView logo;
	private TextView tvHubUser;
	/**
	 * The four debug row fields stay null until addDebugItems runs; onClick compares by reference,
	 * so a null field simply never matches the tapped view.
	 */
	private SettingsItemView invalidateAccessToken;
	private SettingsItemView triggerSync;
	private SettingsItemView copyFirebaseToken;
	private SettingsItemView copyFirebaseInstanceId;
	private SettingsItemView copyright;
	private SettingsItemView termsAndConditions;
	private SettingsItemView privacyStatements;
	private SettingsItemView usageTracking;
	private SettingsItemView downloadWikiWithMap;
	private SettingsItemView upsell;
	private BroadcastReceiver hubUserChangedBroadcastReceiver;

	/**
	 * Tap counter and timestamp for the logo gesture in onClick; a gap of more than 300 ms between
	 * taps restarts the count.
	 */
	private int logoClickCount = 0;
	private long lastLogoClick = 0;
	/**
	 * Stops addDebugItems from inserting the debug rows a second time, whether it was first called
	 * from onCreateView in a non-release build or by the logo gesture.
	 */
	private boolean debugItemsAdded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.v("SettingsFragment.onCreateView()", "");
		final Context context = inflater.getContext();
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		TextView tvAppName = v.findViewById(R.id.settings_tv_app_name);
		tvAppName.setText(ElbedorRuntimeHelper.getAppName());

		TextView tvAppVersion = v.findViewById(R.id.settings_tv_app_version);
		tvAppVersion.setText(getString(R.string.settings_version, getString(R.string.version), ElbedorBuildConfig.getVersionName(), ElbedorBuildConfig.getVersionCode()));

		tvHubUser = v.findViewById(R.id.settings_tv_hub_user);
		tvHubUser.setOnLongClickListener(this);

		// Registered in onResume and unregistered in onPause for the "userid_changed" action, so
		// the hub user line is refreshed while the screen is resumed.
		hubUserChangedBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				updatedHubUserId();
			}
		};

		storage = new SettingsItemView(context, this, R.drawable.ic_settings_storage, R.string.storage_settings);
		community = new SettingsItemView(context, this, R.drawable.ic_social, R.string.elbedor_community);
		rate = new SettingsItemView(context, this, R.drawable.ic_rate, R.string.settings_rate);
		usageTracking = new SettingsItemView(context, this, R.drawable.ic_quality,
				R.string.usage_tracking, R.string.usage_tracking_text);
		downloadWikiWithMap = new SettingsItemView(context, this, R.drawable.ic_download_map_with_wiki,
				R.string.settings_download_wiki_with_map);
		distanceUnits = new SettingsItemView(context, this, R.drawable.ic_distance, R.string.distance_units);
		copyright = new SettingsItemView(context, this, R.drawable.ic_copyright, R.string.copyright);
		termsAndConditions = new SettingsItemView(context, this, R.drawable.ic_terms, R.string.terms_and_conditions);
		privacyStatements = new SettingsItemView(context, this, R.drawable.ic_privacy, R.string.privacy_statements);
		upsell = new SettingsItemView(context, this, R.drawable.upgrade, R.string.upgrade_to_product);

		logo = (ImageView) v.findViewById(R.id.settings_iv_ulmonlogo);
		logo.setOnClickListener(this);

		// Crash triggers on long press are wired only outside release builds, and onLongClick
		// checks the build type again before crashing.
		if(!"release".equals(ElbedorBuildConfig.getBuildType())) {
			community.setOnLongClickListener(this);
			rate.setOnLongClickListener(this);
		}

		List<View> views = new ArrayList<>();
		// The storage row is listed only when the map manager supports several storage locations,
		// so the list holds nine or ten rows.
		if(MapManager.getInstance().supportsMultipleStorageLocations(context)) {
			views.add(storage);
		}
		views.add(community);
		views.add(rate);
		views.add(usageTracking);
		views.add(downloadWikiWithMap);
		views.add(distanceUnits);
		views.add(upsell);
		views.add(copyright);
		views.add(termsAndConditions);
		views.add(privacyStatements);

		llItems = v.findViewById(R.id.settings_ll_items);

		for (int i = 0; i < views.size(); i++) {
			llItems.addView(views.get(i), i);
		}

		if(!"release".equals(ElbedorBuildConfig.getBuildType())) {
			addDebugItems(context);
		}

		return v;
	}

	/**
	 * Inserts the four debug rows just above the last four rows. Each insert uses childCount - 4,
	 * which grows by one after every insert. With ten rows the first debug row lands at 6 and
	 * pushes upsell to 7, the second lands at 7, and so on, so the debug rows keep their order and
	 * all sit before upsell.
	 */
	private void addDebugItems(Context context) {
		if(debugItemsAdded) {
			return;
		}
		debugItemsAdded = true;
		invalidateAccessToken = new SettingsItemView(context, this, 0, R.string.settings_debug_invalidate_access_token);
		triggerSync = new SettingsItemView(context, this, 0, R.string.settings_debug_trigger_sync);
		copyFirebaseToken = new SettingsItemView(context, this, 0, R.string.settings_debug_copy_firebase_token);
		copyFirebaseInstanceId = new SettingsItemView(context, this, 0, R.string.settings_debug_copy_firebase_instanceid);

		List<View> views = new ArrayList<>();
		views.add(invalidateAccessToken);
		views.add(triggerSync);
		views.add(copyFirebaseToken);
		views.add(copyFirebaseInstanceId);

		for (int i = 0; i < views.size(); i++) {
			llItems.addView(views.get(i), llItems.getChildCount() - 4);
		}
	}

	@Override
	public void onResume() {
		// Work that needs the activity is skipped when the fragment is detached, but the hub user
		// line is still refreshed below.
		Activity act = getActivity();
		if (act != null) {
			LocalBroadcastManager.getInstance(act).registerReceiver(hubUserChangedBroadcastReceiver, new IntentFilter("userid_changed"));

			PreferenceHelper helper = PreferenceHelper.getInstance(act);
			usageTracking.setSwitch(TrackingManager.getInstance().isUsageTrackingEnabled());
			downloadWikiWithMap.setSwitch(helper.isDownloadWikiAlongWithMapEnabled());
			distanceUnits.setSubTitle(helper.isMetricUnit() ? R.string.unit_metric : R.string.unit_imperial);

			String guideUpsellApplicationId = ElbedorBuildConfig.getGuideUpsellApplicationId();
			// Guide apps advertise another app: the row is hidden when no target id is configured
			// or that app is already installed, and is otherwise shown as sponsored. Other apps
			// show the row only while premium is locked, with the premium product name in the
			// title.
			if(ElbedorBuildConfig.isGuideApp()) {
				if(guideUpsellApplicationId == null || DeviceHelper.isAppInstalled(act, guideUpsellApplicationId)){
					this.upsell.setVisibility(View.GONE);
				} else {
					this.upsell.setVisibility(View.VISIBLE);
					this.upsell.setTitle(act.getString(R.string.guide_app_upsell_cta));
					this.upsell.setSponsored(true);
				}
			} else if(!ElbedorProduct.PREMIUM.isUnlocked()) {
				this.upsell.setVisibility(View.VISIBLE);
				this.upsell.setTitle(act.getString(R.string.upgrade_to_product, act.getString(ElbedorProduct.PREMIUM.getNameResId())));
			} else {
				this.upsell.setVisibility(View.GONE);
			}
		}
		updatedHubUserId();
		super.onResume();
	}

	/**
	 * Builds the hub user line from the hub's peeked user id. A missing context or any throwable
	 * from the hub leaves the id empty, so the line then shows the label with no id.
	 */
	private void updatedHubUserId() {
		String userId;
		try {
			Context context = getContext();
			userId = context != null ? Long.toString(ElbedorHub.getInstance(context).peekUserId()) : "";
		} catch (Throwable e) {
			Logger.e("SettingsFragment.onResume", "Couldn't fetch hub user id", e);
			userId = "";
		}
		tvHubUser.setText(getString(R.string.two_strings_separated_by_colon, getString(R.string.settings_hub_user), userId + ""));
	}

	@Override
	public void onPause() {
		super.onPause();
		Activity act = getActivity();
		if (act != null) {
			// Pairs with the registration in onResume.
			LocalBroadcastManager.getInstance(act).unregisterReceiver(hubUserChangedBroadcastReceiver);

			PreferenceHelper helper = PreferenceHelper.getInstance(act);
			// Switch state is stored only here; a tap in onClick flips the row's switch but writes
			// nothing.
			TrackingManager.getInstance().setUsageTrackingEnabled(usageTracking.isChecked());
			helper.setDownloadWikiAlongWithMapEnabled(downloadWikiWithMap.isChecked());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a storage-picker result that carries the selected-location code and a non-null
		// location changes the storage. Other result codes for this request are ignored, and other
		// request codes go to the superclass.
		switch (requestCode) {
			case REQUEST_STORAGE_LOCATION:
				if (resultCode == SelectMapStorageActivity.RESULT_STORAGE_LOCATION_SELECTED) {
					MapManager.StorageLocation loc = data.getParcelableExtra(SelectMapStorageActivity.EXTRA_STORAGE_LOCATION);
					if (loc != null) {
						MapManager.getInstance().setStorageLocation(loc);
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void showSelectStorageDialog() {
		Intent intent = SelectMapStorageActivity.getDefaultIntent(getContext());
		startActivityForResult(intent, REQUEST_STORAGE_LOCATION);
	}

	/**
	 * Shows a single-choice dialog preselected from the stored unit (metric at index 0, imperial
	 * at 1). The preference and the row subtitle change only on OK; Cancel leaves both untouched.
	 */
	private void showSelectUnitDialog() {
		final Activity act = getActivity();
		if(act == null) {
			return;
		}

		// Create the list
		CharSequence[] choices = new CharSequence[]{
				getString(R.string.unit_metric),
				getString(R.string.unit_imperial)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(R.string.distance_units);

		// Show list dialog
		final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(act);
		boolean isMetricPref = preferenceHelper.isMetricUnit();
		builder.setSingleChoiceItems(choices, isMetricPref ? 0 : 1, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Check what has been chosen
						boolean isMetricUnit;
						int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						// Any position other than 0, including -1 when nothing is checked, is
						// treated as imperial.
						if (position == 0) {

							// Metric unit
							isMetricUnit = true;
							distanceUnits.setSubTitle(R.string.unit_metric);

						} else {

							// Imperial unit
							isMetricUnit = false;
							distanceUnits.setSubTitle(R.string.unit_imperial);

						}

						// Change setting
						preferenceHelper.setIsMetricUnit(isMetricUnit);

					}

				})
				.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		Activity act = getActivity();
		if (act == null) {
			return;
		}
		Language bundledHTMLLanguage = DeviceHelper.getBundledHTMLLanguageConstant();
		Language currentDeviceLanguageConstant = DeviceHelper.getCurrentUILanguageConstant();

		// Rows are matched by reference against the fields set in onCreateView and addDebugItems.
		if (storage == v) {
			showSelectStorageDialog();

		} else if (community == v) {
			Intent intent = new Intent(act, SettingsCommunityActivity.class);
			act.startActivity(intent);

		} else if (rate == v) {
			TrackingManager.getInstance().tagEvent("rate_button_clicked");
			DeviceHelper.openStoreForReview(act);

		} else if (usageTracking == v) {
			// Only flips the visible switch; the value is saved in onPause.
			usageTracking.setSwitch(!usageTracking.isChecked());

		} else if (downloadWikiWithMap == v) {
			downloadWikiWithMap.setSwitch(!downloadWikiWithMap.isChecked());

		} else if (distanceUnits == v) {
			showSelectUnitDialog();

		} else if (upsell == v){
			// Guide builds open the cross-app upsell dialog; other builds open the purchase screen
			// for the premium product with the source "settings".
			if(ElbedorBuildConfig.isGuideApp()) {
				FrameworkHelper.startGuideToCmtgUpsellDialog(act, "Settings");
			} else {
				startActivity(IAPActivity.getIntentForProduct(act, ElbedorProduct.PREMIUM, "settings", null));
			}

		} else if (copyright == v) {
			startActivity(WebViewActivity.getDefaultIntent(act,
					getString(R.string.copyright),
					"file:///android_asset/lib/help/" + bundledHTMLLanguage.getLang() + "/copyright.html",
					true));

		} else if (termsAndConditions == v) {
			startActivity(WebViewActivity.getDefaultIntent(act,
					getString(R.string.terms_and_conditions),
					"https://res.citymaps2go.com/termsandconditions/" + currentDeviceLanguageConstant.getLang() + "/android.html",
					true));

		} else if (privacyStatements == v) {
			startActivity(WebViewActivity.getDefaultIntent(act,
					getString(R.string.privacy_statements),
					"https://res.citymaps2go.com/privacypolicy/" + currentDeviceLanguageConstant.getLang() + "/android.html",
					true));

		} else if (invalidateAccessToken == v) {
			ElbedorHub.getInstance(act).invalidateAccessToken();

		} else if (triggerSync == v) {
			triggerSync(act);

		} else if ((copyFirebaseToken == v)) {
			// The token arrives asynchronously. A failed task, a missing clipboard service or a
			// null result ends the callback silently, with no toast.
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener((Task<String> task) -> {
						if (!task.isSuccessful()) {
							return;
						}
						ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard == null) {
							return;
						}
						String pushToken = task.getResult();
						if (pushToken == null) {
							return;
						}
						clipboard.setPrimaryClip(ClipData.newPlainText("Firebase Push Token", pushToken));
						Toast.makeText(act, "Firebase Token copied", Toast.LENGTH_SHORT).show();
					});
		} else if ((copyFirebaseInstanceId == v)) {
			FirebaseInstallations.getInstance().getId()
					.addOnCompleteListener((Task<String> task) -> {
						if (!task.isSuccessful()) {
							return;
						}
						ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
						if (clipboard == null) {
							return;
						}
						String instanceId = task.getResult();
						if (instanceId == null) {
							return;
						}
						clipboard.setPrimaryClip(ClipData.newPlainText("Firebase Instance ID", instanceId));
						Toast.makeText(act, "Firebase Instance ID copied", Toast.LENGTH_SHORT).show();
					});
		} else if (logo == v) {
			// Five quick taps on the logo reveal the debug items
			long currentLogoClick = System.currentTimeMillis();
			// Example: taps at 0, 200, 400, 600 and 800 ms are each within 300 ms of the previous
			// tap, so the fifth calls addDebugItems. A 400 ms pause anywhere resets the count
			// before that tap is counted as the first. The first tap of a gesture resets too,
			// because lastLogoClick starts at 0.
			if(currentLogoClick - lastLogoClick > 300) {
				logoClickCount = 0;
			}
			if(++logoClickCount == 5) {
				addDebugItems(act);
				// Both counters reset after a completed gesture so the next tap starts fresh;
				// addDebugItems ignores repeat calls anyway.
				logoClickCount = 0;
				lastLogoClick = 0;
			} else {
				lastLogoClick = currentLogoClick;
			}
		}
	}

	/**
	 * In non-release builds, a long press on the community row calls CrashTester.crash and a long
	 * press on the rate row calls CrashTester.nativeCrash. Returning false leaves the long press
	 * unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean isReleaseBuild = "release".equals(ElbedorBuildConfig.getBuildType());
		if (v == community && !isReleaseBuild) {
			new CrashTester().crash();
		} else if (v == rate && !isReleaseBuild){
			new CrashTester().nativeCrash();
		}
		return false;
	}

	/**
	 * Requests two syncs back to back, one for the hub content authority and one for the events
	 * authority, both tagged "settings_manual". Each callback posts its toast through
	 * runOnUiThread so the toast is shown on the main thread, and skips it when the activity is
	 * finishing.
	 */
	private void triggerSync(Activity act) {
		ElbedorHub.getInstance(act).requestSyncForAuthority(act,
				new SyncCallback() {

					@Override
					public void onSyncStarted() {
						if(!act.isFinishing()) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(act, "Hub Sync Started", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

					@Override
					public void onSyncFinished(final boolean success) {
						if(!act.isFinishing()) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(act, success ? "Hub Sync Finished" : "Hub Sync Failed", Toast.LENGTH_SHORT).show();
								}
							});
						}

					}
				},
				HubContract.getContentAuthority(),
				"settings_manual",
				false);

		ElbedorHub.getInstance(act).requestSyncForAuthority(act,
				new SyncCallback() {

					@Override
					public void onSyncStarted() {
						if(!act.isFinishing()) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(act, "Event Sync Started", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}

					@Override
					public void onSyncFinished(final boolean success) {
						if(!act.isFinishing()) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(act, success ? "Event Sync Finished" : "Event Sync Failed", Toast.LENGTH_SHORT).show();
								}
							});
						}

					}
				},
				EventsContract.getContentAuthority(),
				"settings_manual",
				false);
	}
}
