/*
 * Collects an email and password, checks them locally, and passes credentials with the hashed
 * password to a background login task. The task's callbacks drive a progress dialog. The task may
 * first sync unsynced data; if that sync fails, a dialog lets the user continue, retry or abort,
 * and the spinner is hidden or shown again to match. On success, the purchase inventory is queried
 * again and the map screen is brought to the front. A second button opens the password reset
 * screen.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.ui.activities.ForgotPasswordActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class LoginFragment extends ElbedorFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's context is captured once when the view is created, and every listener and
        // doLogin reuse it.
        final Context ctx = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        View view = layoutInflater.inflate(R.layout.fragment_login, container, false);
        final EditText email = (EditText) view.findViewById(R.id.email);
        final EditText password = (EditText) view.findViewById(R.id.password);
        final View btnLogin = view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The email is trimmed but the password is not, so leading or trailing spaces
                // count as part of the password.
                final String user = email.getText().toString().trim();
                final String pass = password.getText().toString();
                // The checks run in order: empty email, email format, then empty password, each
                // with its own hint toast. A login starts only when all three pass.
                if(StringHelper.isNotEmpty(user)) {
                    if(StringHelper.verifyEmail(user)) {
                        if(StringHelper.isNotEmpty(pass)) {
                            try {
                                // Only the hashed password goes into the credentials. If hashing
                                // throws either of the checked exceptions below, the attempt ends
                                // with a failure toast, a log entry and a tracked exception.
                                doLogin(ctx,new AuthRequestWithCredentials.EmailCredentials(user, StringHelper.sha1(pass)));
                            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                                Toast.makeText(ctx, R.string.email_login_failed, Toast.LENGTH_LONG).show();
                                Logger.e("LoginFragment.onOptionsItemSelected", "Could not hash password", e);
                                TrackingManager.getInstance().logException(e);
                            }
                        } else {
                            Toast.makeText(ctx, R.string.password_empty_hint, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(ctx, R.string.email_requirements_hint, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ctx, R.string.email_empty_hint, Toast.LENGTH_LONG).show();
                }
            }
        });

        View btnPass = view.findViewById(R.id.btn_forgot_password);
        btnPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ForgotPasswordActivity.getDefaultIntent(ctx);
                startActivity(intent);
            }
        });
        return view;
    }

    private void doLogin(final Context context, AuthRequestWithCredentials.Credentials credentials) {
        // The spinner is indeterminate and starts with the sync message, because the task may sync
        // pending data before it logs in. onLoginAboutToStart later changes the message.
        final ProgressDialog spinner = ProgressDialog.show(context, null, getString(R.string.syncing_unsynced_data), true);
        spinner.show();
        new LoginTask(context, credentials, new LoginTask.LoginListener() {
            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(final T callback) {
                // The spinner is hidden rather than dismissed, so the same dialog can be shown
                // again on retry or when the login starts.
                spinner.hide();
                new PreAccountActionSyncFailedDialog(context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.doContinue();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.doRetry();
                        // Only retry shows the spinner straight away. Continue relies on
                        // onLoginAboutToStart to show it, and abort leaves it hidden.
                        spinner.show();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.doAbort();
                    }
                }).show();
            }

            @Override
            public void onLoginAboutToStart() {
                spinner.setMessage(getString(R.string.logging_in));
                spinner.show();
            }

            @Override
            public void onLoginFailed(VolleyError error) {
                spinner.hide();
                Toast.makeText(context, R.string.email_login_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoginCompletedSuccessfully() {
                spinner.hide();
                Toast.makeText(context, R.string.login_success, Toast.LENGTH_LONG).show();
                ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                // The inventory query is skipped when no IAP handler singleton exists.
                if(iapHandler != null)
                    iapHandler.queryInventory();
                final FragmentActivity activity = getActivity();
                if(activity != null) {
                    Intent intent = MapActivity.getDefaultIntent(activity);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
