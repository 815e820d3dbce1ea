/*
 * Builds a help menu of six entries, each a drawable and a label string, in createDetails.
 * handleItemClick chooses its action by the entry's label resource. The support entry launches the
 * support intent built by DeviceHelper, and each of the other five opens a bundled help page by
 * file name through FrameworkHelper.
 */
package com.elbedor.android.lib.ui.fragments;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.ui.fragments.supertypes.AbstractListSettingsFragment;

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
        // Entries are matched by labelRes, so changing an entry's label in createDetails also
        // requires changing it here; an unmatched label does nothing.
        if (detail.labelRes == R.string.contact_elbedor_support) {
            DeviceHelper.startImplicitIntent(getActivity(), DeviceHelper.getSupportIntent(getActivity(), null, null));
            return;
        }
        else if (detail.labelRes == R.string.map_download) {
            help("ulmonhelp_transportmap.html");
        }
        else if (detail.labelRes == R.string.location_gps) {
            help("ulmonhelp_location.html");
        }
        else if (detail.labelRes == R.string.map) {
            help("ulmonhelp_map.html");
        }
        else if (detail.labelRes == R.string.roaming) {
            help("ulmonhelp_roaming.html");
        }
        else if (detail.labelRes == R.string.bookmarks_and_pins) {
            help("ulmonhelp_favorites.html");
        }
    }

    /**
     * Passes the page's file name to FrameworkHelper, which starts the help activity for it.
     */
    private void help(String file) {
        FrameworkHelper.startHelpActivity(getActivity(), file);
    }

}
