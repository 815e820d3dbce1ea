package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiDetailFragment;

/**
 * The details of a map object (EXTRA_MAP_OBJECT) of a downloaded map (EXTRA_CURRENT_MAP_ID), in
 * its PoiDetailFragment.
 */
public class PoiDetailActivity extends ElbedorActivity {

    public static final String EXTRA_CURRENT_MAP_ID = "EXTRA_CURRENT_MAP_ID";
    public static final String EXTRA_MAP_OBJECT = "EXTRA_MAP_OBJECT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_detail);
    }

    /**
     * The fragment comes from the layout set in onCreate, so this finds it only after
     * setContentView has run.
     */
    public PoiDetailFragment getFragment() {
        return (PoiDetailFragment) getFragmentManager().findFragmentById(R.id.fragment_poi_detail);
    }

    /** The image of the header pager that shows. */
    public int getPagerPosition() {
        // Goes straight to the fragment, so it needs the fragment from the layout to be there.
        return getFragment().getPagerPosition();
    }
}
