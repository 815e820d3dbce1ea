/*
 * Base for Discover content pages: the static getArguments puts a message's local id in a Bundle,
 * and onCreate loads that message from the content resolver into message for subclasses.
 */
package com.elbedor.android.lib.ui.fragments.supertypes;

import android.os.Bundle;
import android.view.View;

import com.elbedor.android.lib.hub.entities.HubMessage;

/** A page of Discover's content pane that shows a stored message, read from the store in onCreate. */
public abstract class DiscoverContentFragment extends ElbedorFragment {

    /**
     * Package-private: argument builders in this package write the id under this key, and onCreate
     * reads it back.
     */
    static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";

    protected View rootView;
    protected HubMessage message;

    public static Bundle getArguments(HubMessage message, int badgeNumber) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_MESSAGE_ID, message.getId());
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            message = HubMessage.queryByLocalId(requireContext().getContentResolver(), args.getLong(EXTRA_MESSAGE_ID));
        }
    }
}
