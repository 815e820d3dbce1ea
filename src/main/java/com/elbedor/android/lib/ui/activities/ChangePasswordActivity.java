package com.elbedor.android.lib.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

/**
 * Sets a new password (ChangePasswordFragment): changes the signed-in user's, or, with
 * ACTION_RESET_PASSWORD and the reset token of the hub's mail, resets a forgotten one. The menu
 * item saves.
 */
public class ChangePasswordActivity extends ElbedorActivity {

    public enum Action {
        ACTION_CHANGE_PASSWORD, ACTION_RESET_PASSWORD
    }

    public static final String EXTRA_ACTION = "extra_action";
    public static final String EXTRA_TOKEN = "extra_token";

    public static Intent getDefaultIntent(Context context) {
        return new Intent(context, ChangePasswordActivity.class).putExtra(EXTRA_ACTION, Action.ACTION_CHANGE_PASSWORD);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.btn_save, Menu.NONE, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    public Action getAction() {
        return (Action) getIntent().getSerializableExtra(EXTRA_ACTION);
    }

    public String getToken() {
        return getIntent().getStringExtra(EXTRA_TOKEN);
    }
}
