/*
 * Hosts the settings fragment from its layout. The storage settings intent adds a flag, and on
 * first creation that flag makes onCreate open the fragment's storage dialog.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;
import com.elbedor.android.lib.ui.fragments.SettingsFragment;

/**
 * The newer settings (SettingsFragment); opened from the storage settings intent, it asks for the
 * maps' storage location at once.
 */
public class SettingsActivity extends ElbedorActivity {

    private static final String EXTRA_SHOW_STORAGE_SETTINGS = "extra_show_storage_settings";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    public static Intent getStorageSettingsIntent(Context context) {
        return getDefaultIntent(context).putExtra(EXTRA_SHOW_STORAGE_SETTINGS, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The saved state is null only on a fresh start, so a recreated screen (say, after
        // rotation) does not ask again. The fragment is looked up after setContentView because it
        // comes from that layout.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_SHOW_STORAGE_SETTINGS, false)) {
            ((SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_settings_full)).showSelectStorageDialog();
        }
    }
}
