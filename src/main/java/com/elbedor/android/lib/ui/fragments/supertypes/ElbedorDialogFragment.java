package com.elbedor.android.lib.ui.fragments.supertypes;

import androidx.fragment.app.DialogFragment;

import com.elbedor.android.lib.common.tracking.GoogleAnalyticsTracking;
import com.elbedor.android.lib.common.tracking.NamedScreen;

/**
 * The super type of the newer (androidx) dialog fragments: like UlmDialogFragment, it names the
 * screen and sends its screen views to Google Analytics.
 */
public class ElbedorDialogFragment extends DialogFragment implements NamedScreen {

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so each return to the dialog counts as a new screen view.
        GoogleAnalyticsTracking.screenView(getScreenName());
    }

    @Override
    public String getScreenName() {
        // The full class name, so each subclass is its own screen unless it overrides this.
        return this.getClass().getName();
    }
}
