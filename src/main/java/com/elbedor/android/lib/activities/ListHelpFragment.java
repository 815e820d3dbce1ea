/*
 * Builds a help menu of six icon and label rows and dispatches each click by the row's label
 * resource. The support row launches the intent from CommunitySettingsFragment, and every other
 * row opens a bundled HTML page through startHelpActivity. The order of the addDetail calls sets
 * the row order on screen.
 */
package com.elbedor.android.lib.activities;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;

public class ListHelpFragment extends AbstractListSettingsFragment {

	@Override
	public void createDetails() {
		addDetail(R.drawable.mapdownloadicon, R.string.map_download);
		addDetail(R.drawable.helplocationicon, R.string.location_gps);
		addDetail(R.drawable.helpmapicon, R.string.map);
		addDetail(R.drawable.helproamingicon, R.string.roaming);
		addDetail(R.drawable.helppinicon, R.string.bookmarks_and_pins);
		addDetail(R.drawable.socialemailicon, R.string.contact_elbedor_support);
	}

	@Override
	public void handleItemClick(Detail detail, Boolean checked) {
		// Any exception from building or starting the support intent, such as no app able to
		// handle it, is logged and the click does nothing.
		if (detail.labelRes == R.string.contact_elbedor_support) {
			try {
				this.startActivity(CommunitySettingsFragment.getSupportIntent());
			} catch (Exception ex) {
				Logger.e("ListHelpFragment::handleItemClick", ex);
			}
		} else if (detail.labelRes == R.string.map_download) {
			help("ulmonhelp_transportmap.html");
		} else if (detail.labelRes == R.string.location_gps) {
			help("ulmonhelp_location.html");
		} else if (detail.labelRes == R.string.map) {
			help("ulmonhelp_map.html");
		} else if (detail.labelRes == R.string.roaming) {
			help("ulmonhelp_roaming.html");
		} else if (detail.labelRes == R.string.bookmarks_and_pins) {
			help("ulmonhelp_favorites.html");
		}
	}

	private void help(String file) {
		CityMaps2GoActivity.startHelpActivity(getActivity(), file);
	}
}
