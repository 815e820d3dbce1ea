/*
 * A launch activity that adds only one step to the parent's onCreate: showing the community
 * settings layout.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;

public class CommunitySettingsActivity extends LaunchActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.communitysettings);

    }
}
