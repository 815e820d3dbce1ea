package com.elbedor.android.lib.ui.fragments.supertypes;

import androidx.fragment.app.Fragment;

import com.localytics.android.Localytics;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.NamedScreen;

/**
 * The super type of the newer (androidx) fragments: like UlmFragment, it names the screen and
 * sends its screen views to Google Analytics and Localytics.
 */
public class ElbedorFragment extends Fragment implements NamedScreen {

    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics counts on start and Localytics on resume, so their counts differ when
        // the fragment pauses without stopping.
        GoogleAnalyticsTracking.screenView(getScreenName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Localytics.tagScreen(getScreenName());
    }

    @Override
    public String getScreenName() {
        // The full class name, so each subclass is its own screen.
        return this.getClass().getName();
    }
}
