package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;
import android.view.Menu;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class ViewHelpActivity extends ElbedorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewhelp);
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("helpfile") && getIntent().getExtras().getString("helpfile").equals("copyright.html")) {
            setTitle(R.string.copyright);
        } else {
            setTitle(R.string.help);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
