/*
 * Collects a username, email and password for a new account, checks them locally, and hands a
 * hashed password to a SignupTask run on the thread-pool executor. Each failed check shows a toast
 * and stops. One progress dialog follows the task through its listener: it starts with a syncing
 * message, switches to a signing-up message, and is hidden on pre-signup sync failure, signup
 * failure or success. On success the user is returned to the map activity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.SignupTask;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class SignUpEmailFragment extends ElbedorFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_signup, container, false);

		Button btnSignup = (Button) root.findViewById(R.id.btn_signup);

		final EditText username = (EditText) root.findViewById(R.id.username);
		final EditText email = (EditText) root.findViewById(R.id.email);
		final EditText password = (EditText) root.findViewById(R.id.password);

		btnSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Username and email are trimmed, but the password is passed as typed, so spaces
				// count toward its length.
				doSignup(
						username.getText().toString().trim(),
						email.getText().toString().trim(),
						password.getText().toString());
			}
		});

		return root;
	}

	/**
	 * Rules: the username needs at least 5 characters, the email must be non-empty and pass
	 * StringHelper.verifyEmail, and the password must be 8 to 30 characters inclusive. For
	 * example, a 7-character password fails and an 8-character one passes.
	 */
	private void doSignup(String username, String email, String password) {
		Context context = getContext();
		if(context == null) {
			return;
		}

		// Check username
		if (username == null || username.length() < 5) {
			Toast.makeText(context, context.getResources().getString(R.string.username_requirements_hint), Toast.LENGTH_LONG).show();
			return;
		}

		// Check email
		if (!StringHelper.isNotEmpty(email)) {
			Toast.makeText(context, context.getResources().getString(R.string.email_empty_hint), Toast.LENGTH_LONG).show();
			return;
		} else if (!StringHelper.verifyEmail(email)) {
			Toast.makeText(context, context.getResources().getString(R.string.email_requirements_hint), Toast.LENGTH_LONG).show();
			return;
		}

		// Check password
		int length = password.length();
		if (length < 8 || length > 30) {
			Toast.makeText(context, context.getResources().getString(R.string.password_requirements_hint), Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// Only the hash from StringHelper.sha1 goes into the email credentials. If hashing
			// throws, a signup-failed toast is shown and the exception is logged and tracked.
			String encryptedPassword = StringHelper.sha1(password);
			doLogin(context, username, new AuthRequestWithCredentials.EmailCredentials(email, encryptedPassword));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Toast.makeText(context, R.string.signup_failed, Toast.LENGTH_LONG).show();
			Logger.e("SignUpEmailFragment.onOptionsItemSelected", "Could not hash password", e);
			TrackingManager.getInstance().logException(e);
		}
	}

	private void doLogin(Context ctx, String username, AuthRequestWithCredentials.Credentials credentials) {
		final ProgressDialog spinner = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
		spinner.show();
		SignupTask signupTask = new SignupTask(ctx, username, credentials, new SignupTask.SignupListener() {

			@Override
			public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreSignupSyncFailed(final T callback) {
				spinner.hide();
				PreAccountActionSyncFailedDialog dialog = new PreAccountActionSyncFailedDialog(ctx,
						new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { callback.doContinue(); } },
						new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { callback.doRetry(); spinner.show(); } },
						new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { callback.doAbort(); } });
				dialog.show();
			}

			@Override
			public void onSignupAboutToStart() {
				spinner.setMessage(SignUpEmailFragment.this.getString(R.string.signing_up));
				spinner.show();
			}

			@Override
			public void onSignupFailed(VolleyError error) {
				spinner.hide();
				Toast.makeText(ctx, R.string.signup_failed, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSignupCompletedSuccessfully() {
				spinner.hide();
				Toast.makeText(ctx, R.string.signup_success, Toast.LENGTH_LONG).show();

				// The activity may be gone by the time the task finishes, and navigation is
				// skipped then. CLEAR_TOP removes any activities above an existing map activity in
				// the task.
				FragmentActivity activity = getActivity();
				if(activity != null) {
					Intent intent = MapActivity.getDefaultIntent(activity);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
				}
			}
		}, null);
		signupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
