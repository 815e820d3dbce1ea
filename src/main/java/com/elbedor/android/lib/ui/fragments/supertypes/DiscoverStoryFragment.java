package com.elbedor.android.lib.ui.fragments.supertypes;

import android.os.Bundle;

/** A story of Discover's content pane, opened from the message of the given id. */
public abstract class DiscoverStoryFragment extends DiscoverContentFragment {

    /**
     * Builds the arguments that carry the message id under EXTRA_MESSAGE_ID.
     */
    public static Bundle getArguments(long messageId, int position) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_MESSAGE_ID, messageId);
        return args;
    }
}
