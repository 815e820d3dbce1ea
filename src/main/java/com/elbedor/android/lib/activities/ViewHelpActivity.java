/*
 * Launch activity that only sets the help layout as its content.
 */
package com.elbedor.android.lib.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;

public class ViewHelpActivity extends LaunchActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.viewhelp);
    }
    
}
