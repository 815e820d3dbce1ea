package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.DialogFragment;

import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.NamedScreen;

/**
 * This class is the super type for ulm dialog fragments.
 * We use it to implement default NamedScreen.getScreenName() and to send google analytics data
 */
public class UlmDialogFragment extends DialogFragment implements NamedScreen {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        // send screen view tracking
        GoogleAnalyticsTracking.screenView(getScreenName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getScreenName() {
        return this.getClass().getName();
    }
}
