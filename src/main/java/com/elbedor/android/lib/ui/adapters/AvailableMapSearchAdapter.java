package com.elbedor.android.lib.ui.adapters;

import android.content.Context;

import com.elbedor.android.lib.maps.model.AvailableMap;

/**
 * The maps found by a search; an item's id is its map id.
 */
public class AvailableMapSearchAdapter extends BackgroundCallableArrayAdapter<AvailableMap> {

    /** The cells come from the listener, in the layout that it inflates. */
    public AvailableMapSearchAdapter(Context context, int layout, Listener listener) {
        super(listener);
    }

    @Override
    public long getItemId(int position) {
        // The map id is the item id, so ids stay tied to maps when a new search reorders the
        // results.
        return getItem(position).getMapId();
    }
}
