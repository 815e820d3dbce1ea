package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.DiscoverListFragment;
import com.elbedor.android.lib.ui.fragments.FeedbackStoryFragment;
import com.elbedor.android.lib.ui.fragments.WebStoryFragment;

/**
 * Discover: the message stream, the destinations and the bookmarks in the navigation pane under
 * its toolbar; the story of an opened message shows above them. Back goes one step back.
 */
public class DiscoverActivity extends ElbedorActivity
        implements WebStoryFragment.OnAppBarLayoutOffsetChanged, FeedbackStoryFragment.OnFeedbackFinishListener {

    private static final String EXTRA_VISIBLE_MAP_BOUNDS = "EXTRA_VISIBLE_MAP_BOUNDS";

    /** Discover, its destinations row led by the map closest to the bounds the map showed (may be null). */
    public static Intent getDefaultIntent(Context context, BoundingBox visibleMapBounds) {
        return new Intent(context, DiscoverActivity.class).putExtra(EXTRA_VISIBLE_MAP_BOUNDS, visibleMapBounds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discover_activity_layout);

        final Toolbar toolbar = findViewById(R.id.discover_navigation_toolbar);
        setNavigationIcon(toolbar);
        toolbar.setNavigationOnClickListener(v -> navigateAction(toolbar));
        if (savedInstanceState == null) {
            BoundingBox visibleMapBounds = getIntent().getParcelableExtra(EXTRA_VISIBLE_MAP_BOUNDS);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_discover_navigation_container, DiscoverListFragment.newInstance(false, visibleMapBounds))
                    .commit();
        }
    }

    /** Shows a list (stream, bookmarks, destinations, one destination) in the navigation pane. */
    public void showNavigationFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_discover_navigation_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** Shows the story of an opened message above the navigation pane. */
    public void showContentFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_discover_content_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void setNavigationIcon(Toolbar toolbar) {
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
    }

    public void navigateAction(Toolbar toolbar) {
        onBackPressed();
    }

    /** The story covers the whole screen: its collapsing app bar changes nothing else. */
    @Override
    public void onOffsetState(boolean isVisible) {
    }

    /** The feedback mail is written (or not): back to the message list. */
    @Override
    public void onFinished() {
        getSupportFragmentManager().popBackStack();
    }
}
