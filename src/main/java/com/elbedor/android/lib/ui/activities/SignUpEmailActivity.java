/*
 * Shows the e-mail sign-up by inflating its layout after the base activity's setup;
 * getDefaultIntent is the plain explicit intent that starts it, with no extras.
 */
package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * The sign-up with user name, e-mail and password (SignUpEmailFragment).
 */
public class SignUpEmailActivity extends ElbedorActivity {

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, SignUpEmailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
    }
}
