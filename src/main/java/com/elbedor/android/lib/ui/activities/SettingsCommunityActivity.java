/*
 * Shows the community settings by inflating their layout, which holds the screen's content; the
 * activity adds nothing beyond the base activity's setup.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * The community settings (SettingsCommunityFragment): Facebook, Twitter, newsletter and support.
 */
public class SettingsCommunityActivity extends ElbedorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_community);
    }
}
