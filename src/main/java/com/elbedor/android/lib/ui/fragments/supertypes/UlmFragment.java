package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.Fragment;

import com.localytics.android.Localytics;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.NamedScreen;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * This class is the super type for ulm fragments.
 * We use it to implement default NamedScreen.getScreenName() and to send google analytics data
 */
public class UlmFragment extends Fragment implements NamedScreen {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // send screen view tracking to Google Analytics
        GoogleAnalyticsTracking.screenView(getScreenName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // send screen view tracking to Localytics
        Localytics.tagScreen(getScreenName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScreenName() {
        return this.getClass().getName();
    }

    /**
     * Requires an ElbedorActivity host that is attached; otherwise a cast or null error follows.
     */
    protected SystemBarTintManager getTintManager() {
        return ((ElbedorActivity)getActivity()).getTintManager();
    }
}
