/*
 * Shows the static list help layout. onCreateOptionsMenu returns true without inflating anything,
 * so the options menu gets no items.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class ListHelpActivity extends ElbedorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listhelp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
