package com.elbedor.android.lib.ui.fragments.supertypes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;

/**
 * A list of Discover's navigation pane. It takes over the host's navigation toolbar: without a
 * title or menu of an earlier list, its icons and title in this list's colour.
 */
public abstract class DiscoverNavigationFragment extends ElbedorFragment {

    protected Toolbar toolbar;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The toolbar belongs to the host activity, so it still shows what an earlier list set
        // until it is cleared here. Without it in the host, the field stays null.
        toolbar = requireActivity().findViewById(R.id.discover_navigation_toolbar);
        if (toolbar != null) {
            int color = getExpandedToolbarIconColor(requireContext());
            toolbar.setTitle(null);
            toolbar.getMenu().clear();
            toolbar.setTitleTextColor(color);
            Drawable icon = toolbar.getNavigationIcon();
            if (icon != null) {
                // mutate() keeps the tint on this icon instead of on state shared with other
                // drawables.
                icon.mutate().setTint(color);
            }
        }
    }

    /**
     * Subclasses override this for their own colour; it is white unless they do.
     */
    protected int getExpandedToolbarIconColor(Context context) {
        return Color.WHITE;
    }
}
