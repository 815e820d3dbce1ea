package com.elbedor.android.lib.ui.activities.supertypes;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * The super type of the newer screens: an AppCompat activity whose system bar tint (status and
 * navigation bar insets) the screens and their fragments read.
 */
public class ElbedorActivity extends AppCompatActivity {

    protected SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so getTintManager returns null until then. Subclasses call
        // super first, which has it ready before their layouts and fragments.
        tintManager = new SystemBarTintManager(this);
    }

    public SystemBarTintManager getTintManager() {
        return tintManager;
    }
}
