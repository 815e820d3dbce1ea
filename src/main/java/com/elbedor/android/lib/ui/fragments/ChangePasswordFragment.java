/*
 * Checks a new password typed twice and sends it to the hub, either as a token-based reset or as a
 * change that needs the old password. The choice follows the action the hosting
 * ChangePasswordActivity reports. onResume reads that action, plus the token for resets, and hides
 * the old password field for resets. The menu handler validates the input, SHA-1 hashes the
 * passwords and calls one of the two doPasswordChange overloads. A successful change, or a reset
 * whose follow-up login completes, opens MapActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.requests.PasswordChangeRequest;
import com.elbedor.android.lib.hub.requests.PasswordResetRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.ui.activities.ChangePasswordActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ChangePasswordFragment extends ElbedorFragment {

	private EditText tvOldPassword;
	private EditText tvNewPassword;
	private EditText tvRepeatedPassword;
	/**
	 * Set in onResume, and only when the host is ChangePasswordActivity; onOptionsItemSelected
	 * switches on it.
	 */
	private ChangePasswordActivity.Action action;
	/**
	 * Read from the activity only for ACTION_RESET_PASSWORD.
	 */
	private String resetToken;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View retView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_change_password, container, false);

		this.tvOldPassword = (EditText) retView.findViewById(R.id.old_password);
		this.tvNewPassword = (EditText) retView.findViewById(R.id.new_password);
		this.tvRepeatedPassword = (EditText) retView.findViewById(R.id.new_password_repeat);

		// onOptionsItemSelected treats any selected item as the submit action.
		setHasOptionsMenu(true);

		return retView;
	}

	@Override
	public void onResume() {
		super.onResume();

		FragmentActivity activity = getActivity();

		if (activity instanceof ChangePasswordActivity) {
			ChangePasswordActivity changePasswordActivity = ((ChangePasswordActivity) activity);
			this.action = changePasswordActivity.getAction();

			switch (action) {
				case ACTION_RESET_PASSWORD:
					this.resetToken = changePasswordActivity.getToken();
					this.tvOldPassword.setVisibility(View.GONE);
					break;
				default:
					this.tvOldPassword.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Context ctx = getContext();

		// Without a context nothing is checked, and returning false lets normal menu handling go
		// on.
		if (ctx == null) {
			return false;
		}

		String oldPW = this.tvOldPassword.getText().toString();
		String newPW = this.tvNewPassword.getText().toString();
		String newPWRepeat = this.tvRepeatedPassword.getText().toString();

		// Checks run in order: the repeat matches, the length is 8 to 30 inclusive, then, for a
		// change, old and new differ. Each failure shows its own toast. Example: a 7-character
		// password typed twice fails the length check and shows the requirements hint.
		if (newPW.equals(newPWRepeat)) {
			int pwMinLength = 8;
			int pwMaxLength = 30;

			int pwLength = newPW.length();
			if (pwLength >= pwMinLength && pwLength <= pwMaxLength) {
				try {
					// Only hashes are sent; for a reset the hidden old field is ignored.
					String newPWHash = StringHelper.sha1(newPW);
					switch (action) {
						case ACTION_RESET_PASSWORD:
							doPasswordChange(ctx, newPWHash);
							break;
						default:
							// Old and new are compared as plain text before hashing, and the old
							// one is hashed only when they differ.
							if (!oldPW.equals(newPW)) {
								oldPW = StringHelper.sha1(oldPW);
								doPasswordChange(ctx, oldPW, newPWHash);
							} else {
								Toast.makeText(ctx, R.string.passwords_equal, Toast.LENGTH_LONG).show();
							}
					}
				} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
					// A hashing failure shows a generic failure toast and is logged and reported.
					Toast.makeText(ctx, R.string.password_change_failed, Toast.LENGTH_LONG).show();
					Logger.e("ChangePasswordFragment.onOptionsItemSelected", "Could not hash password", e);
					TrackingManager.getInstance().logException(e);
				}
			} else {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.password_requirements_hint), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.passwords_dont_match), Toast.LENGTH_LONG).show();
		}

		// Every validation outcome returns true, marking the item as handled.
		return true;
	}

	/**
	 * Reset path: the hub answers with a token response, which LoginTask uses to sync data and log
	 * in.
	 */
	private void doPasswordChange(final Context ctx, final String newPW) {
		ElbedorHub.getInstance(ctx).query(new PasswordResetRequest(this.resetToken, newPW,
				new Response.Listener<TokenResponse>() {
					@Override
					public void onResponse(TokenResponse response) {
						Toast.makeText(ctx, R.string.password_reset_success, Toast.LENGTH_LONG).show();

						// The indeterminate dialog is hidden and shown again by the login listener
						// as the sync and login go on.
						final ProgressDialog spinner = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
						spinner.show();

						new LoginTask(ctx, response, new LoginTask.LoginListener() {

							@Override
							public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(final T callback) {
								// When the sync before login fails, a dialog offers continue,
								// retry and abort, each passed to the task's callback; retry also
								// shows the spinner again.
								spinner.hide();

								new PreAccountActionSyncFailedDialog(ctx, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										callback.doContinue();
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										callback.doRetry();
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
								Toast.makeText(ctx, R.string.generic_login_failed, Toast.LENGTH_LONG).show();
							}

							@Override
							public void onLoginCompletedSuccessfully() {
								spinner.hide();
								Toast.makeText(ctx, R.string.login_success, Toast.LENGTH_LONG).show();

								ElbedorIAPHandler elbedorIAPHandler = ElbedorIAPHandler.getInstance();
								// Inventory is queried again after login, but only when an IAP
								// handler exists.
								if (elbedorIAPHandler != null) {
									elbedorIAPHandler.queryInventory();
								}

								Intent intent = MapActivity.getDefaultIntent(ctx);
								// CLEAR_TOP returns to a running map screen and removes the
								// screens above it.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ctx, R.string.password_reset_failed, Toast.LENGTH_LONG).show();
					}
				}));
	}

	/**
	 * Change path: a success carries no body and leads to the map screen.
	 */
	private void doPasswordChange(final Context ctx, final String oldPW, final String newPW) {
		ElbedorHub.getInstance(ctx).query(new PasswordChangeRequest(oldPW, newPW,
				new Response.Listener<EmptyHubResponse>() {
					@Override
					public void onResponse(EmptyHubResponse response) {
						Toast.makeText(ctx, R.string.password_change_success, Toast.LENGTH_LONG).show();

						Intent intent = MapActivity.getDefaultIntent(ctx);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						// Status 409 is taken as a wrong old password; any other error, or no
						// network response, gets the generic message.
						if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 409) {
							Toast.makeText(ctx, R.string.password_change_failed_wrong_password, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ctx, R.string.password_change_failed, Toast.LENGTH_LONG).show();
						}
					}
				}));
	}
}
