/*
 * Shows the web story places layout and overrides back handling with an empty method, so the back
 * key leaves this screen open.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class WebStoryPoisActivity extends ElbedorActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webstory_pois);
    }

    @Override
    public void onBackPressed() {

        // back presses are ignored on this screen

    }
}
