package com.elbedor.android.lib.ui.interfaces;

import com.elbedor.android.lib.hub.entities.HubTag;

/** Hears of the tags the user picks in a TagSelectorFragment. */
public interface OnTagSelectedListener {

    /**
     * Called for each tag the user picks; tagSelectionFinished follows once the user is done.
     */
    void tagSelected(HubTag tag);

    void tagSelectionFinished();
}
