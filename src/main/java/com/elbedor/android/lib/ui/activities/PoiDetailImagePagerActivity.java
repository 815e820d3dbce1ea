/*
 * Shows a pager over a point of interest's images. onCreate takes the HubImage list and a starting
 * position from the launch extras and hides the action bar. The pager fragment in the layout reads
 * both values back through getHubImages and getPosition. A position saved before recreation
 * overrides the one from the intent. On back, the fragment's current page is returned as
 * EXTRA_POSITION with RESULT_OK, so the caller can resume at that image.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.PoiDetailImagePagerFragment;

import java.util.ArrayList;

public class PoiDetailImagePagerActivity extends ElbedorActivity {

    public static final String EXTRA_HUB_IMAGES = "extra_hub_images";
    public static final String EXTRA_POSITION = "extra_position";

    private int mPosition = 0;
    private ArrayList<HubImage> mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_HUB_IMAGES)) {
                mImages = getIntent().getExtras().getParcelableArrayList(EXTRA_HUB_IMAGES);
            }

            if (getIntent().getExtras().containsKey(EXTRA_POSITION)) {
                mPosition = getIntent().getExtras().getInt(EXTRA_POSITION);
                getIntent().getExtras().remove(EXTRA_POSITION);
            }
        } else {
            // Without extras the activity finishes, but the rest of onCreate still runs and sets
            // the layout.
            finish();
        }

        // After recreation, the saved pager position replaces the value from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_POSITION)) {
            mPosition = savedInstanceState.getInt(EXTRA_POSITION);
        }

        setContentView(R.layout.activity_poi_detail_image_pager);
        tintManager.setStatusBarAlpha(0f);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fragment's current page, not the starting position, is what gets saved.
        outState.putInt(EXTRA_POSITION, getFragment().getPagerPosition());
        super.onSaveInstanceState(outState);
    }

    public ArrayList<HubImage> getHubImages() {
        return mImages;
    }

    public int getPosition() {
        return mPosition;
    }

    private PoiDetailImagePagerFragment getFragment() {
        return (PoiDetailImagePagerFragment) getFragmentManager().findFragmentById(R.id.fragment_poi_detail_image_pager);
    }

    @Override
    public void onBackPressed() {
        // The page shown last is handed back to the caller through the result intent.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_POSITION, getFragment().getPagerPosition());
        setResult(RESULT_OK, intent);
        finish();
    }
}
