package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Changes the signed-in user's e-mail address, which the hub gets with the next sync of the
 * profile.
 */
public class ChangeEmailActivity extends ElbedorActivity {

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, ChangeEmailActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        final EditText email = findViewById(R.id.email);
        HubUser user = HubUser.getSelf(getContentResolver());
        if (user != null) {
            email.setText(user.getEmail());
        }
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            String mail = email.getText().toString().trim();
            if (!StringHelper.verifyEmail(mail)) {
                Toast.makeText(this, R.string.email_requirements_hint, Toast.LENGTH_LONG).show();
                return;
            }
            HubUser.updateSelf(getContentResolver(), "email", mail);
            ElbedorHub.getInstance(this).requestSync("change_email");
            Toast.makeText(this, R.string.profile_saved, Toast.LENGTH_LONG).show();
            finish();
        });
    }
}
