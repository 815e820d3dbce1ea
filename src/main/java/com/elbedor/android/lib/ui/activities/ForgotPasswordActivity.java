package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Asks the hub to mail a link that resets the password (ForgotPasswordFragment).
 */
public class ForgotPasswordActivity extends ElbedorActivity {

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, ForgotPasswordActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
    }
}
