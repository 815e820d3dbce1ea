package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Edits the signed-in user's name, which the hub gets with the next sync of the profile. The name
 * follows the sign-up's rule (at least 5 characters).
 */
public class EditProfileActivity extends ElbedorActivity {

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, EditProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        final EditText username = findViewById(R.id.username);
        HubUser user = HubUser.getSelf(getContentResolver());
        if (user != null) {
            username.setText(user.getName());
        }
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            String name = username.getText().toString().trim();
            if (name.length() < 5) {
                Toast.makeText(this, R.string.username_requirements_hint, Toast.LENGTH_LONG).show();
                return;
            }
            HubUser.updateSelf(getContentResolver(), "name", name);
            ElbedorHub.getInstance(this).requestSync("edit_profile");
            Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_LONG).show();
            finish();
        });
    }
}
