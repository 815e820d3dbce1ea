/*
 * Sets up the Gyg web screen layout with an up-navigation toolbar. On creation it also records one
 * tracking event describing where the user arrived from.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class GygWebActivity extends ElbedorActivity {
    public static final String EXTRA_GYG_URL = "EXTRA_GYG_URL";
    public static final String EXTRA_GYG_CAMPAIGN = "EXTRA_GYG_CAMPAIGN";
    public static final String EXTRA_MAP_ID = "EXTRA_MAP_ID";
    public static final String EXTRA_INTERACTION = "EXTRA_INTERACTION";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gyg_web);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar returns the toolbar installed just above; without
        // setSupportActionBar it could return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing EXTRA_INTERACTION yields null, and that null is then sent to tagEvent as the
        // screen value.
        String came_from = getIntent().getStringExtra(EXTRA_INTERACTION);
        TrackingManager.getInstance().tagEvent("GYG_interaction", "screen", came_from , "app_opened", "no");
    }
}
