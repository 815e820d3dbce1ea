package com.elbedor.android.lib.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.MapProvider;

public class ListSettingsFragment extends AbstractListSettingsFragment {

	SharedPreferences prefs;

	@Override
	public void createDetails() {
		addDetail(R.drawable.socialfacebookicon, R.string.elbedor_community);

		if (!MapProvider.getInstance().hasPlusPackage()) {
			addDetail(R.drawable.redeem, R.string.redeem);
		}

		// The final argument is the row's Boolean state, seeded from the current tracking flag.
		addDetail(R.drawable.settingsettingsicon, R.string.user_tracking, null, null, 0, AppLaunchActivity.remoteErrorTrackingEnabled);
		addDetail(R.drawable.settingscopyrighticon, R.string.copyright);

		String name = null;
		String version = null;

		// If the package lookup throws, version stays null and the version row is left out.
		try {
			Activity activity = getActivity();
			PackageManager pm = activity.getPackageManager();
			name = (String)activity.getApplicationInfo().loadLabel(pm);
			version = pm.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("ListSettingsFragment.DetailAdapter.getView", e);
		}

		if (name != null && version != null) {
			// The label resource is 0 and the text is given directly, built from the app label,
			// the version string resource, a colon and versionName.
			addDetail(R.drawable.emptycat, 0, null, name + " " + getResources().getString(R.string.version) + ": " + version, 0, null);
		}
	}

	@Override
	public void handleItemClick(Detail detail, Boolean checked) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		if (detail.labelRes == R.string.elbedor_community) {
			CityMaps2GoActivity.startGenericActivity(getActivity(), CommunitySettingsActivity.class, "com.elbedor.settingscommunity");
		} else if (detail.labelRes == R.string.help) {
			CityMaps2GoActivity.startGenericActivity(getActivity(), ListHelpActivity.class, "com.elbedor.listhelp");
		} else if (detail.labelRes == R.string.redeem) {
			CityMaps2GoActivity.startGenericActivity(getActivity(), RedeemActivity.class, "com.elbedor.redeem");
		} else if (detail.labelRes == R.string.copyright) {
			CityMaps2GoActivity.startHelpActivity(getActivity(), "copyright.html");
		} else if (detail.labelRes == R.string.user_tracking) {
			// A null checked value carries no toggle state, so tracking is left unchanged.
			if (checked != null) {
				if (checked) {
					FrameworkHelper.enableUserTracking(getActivity().getApplicationContext());
				} else {
					FrameworkHelper.disableUserTracking(getActivity().getApplicationContext());
				}
			}
		}
	}

}
