package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * The account's entry screen (RegistrationFragment): sign up by e-mail, log in, or log in with
 * Facebook.
 */
public class RegistrationActivity extends ElbedorActivity {

    /**
     * Carries no extras. onCreate reads nothing from the intent, and the screen is all in its
     * layout.
     */
    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, RegistrationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
    }
}
