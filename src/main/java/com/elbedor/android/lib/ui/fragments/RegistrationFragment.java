/*
 * Builds the sign-up screen: buttons for email sign-up and login, a Facebook login button, and a
 * terms text with tappable links to the terms and privacy pages. Facebook results reach
 * callbackManager through onActivityResult; on success loginWithFacebook runs a LoginTask, and a
 * 401 reply falls back to a SignupTask with the same credentials. A successful login or sign-up
 * opens MapActivity with CLEAR_TOP. Each task may first report that syncing pending data failed,
 * which the user answers by continuing, retrying or aborting.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorRuntimeHelper;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LoginTask;
import com.elbedor.android.lib.hub.tasks.SignupTask;
import com.elbedor.android.lib.ui.activities.LoginActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.SignUpEmailActivity;
import com.elbedor.android.lib.ui.activities.WebViewActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;

public class RegistrationFragment extends ElbedorFragment {

	private CallbackManager callbackManager;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_registration, container, false);

		// Without a context the bare layout is returned with no listeners or Facebook callback set
		// up.
		final Context ctx = getContext();
		if (ctx == null) {
			return rootView;
		}

		Button elbedorSignUpBtn = rootView.findViewById(R.id.btn_elbedor_signup);
		elbedorSignUpBtn.setOnClickListener(v -> elbedorSignUp(ctx));

		View loginBtn = rootView.findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(v -> login(ctx));

		// The UI language is read once here and put into the path of both link URLs.
		final Language uiLanguage = DeviceHelper.getCurrentLanguage();
		TextView txTerms = rootView.findViewById(R.id.tv_registration_terms);
		// Concatenates the start text, the terms link, "and", the privacy link and the closing
		// text with the app name, separated by spaces; each link is a ClickableSpan.
		txTerms.setText(new SpannableStringBuilder(getString(R.string.registration_terms_start))
				.append(" ")
				.append(getString(R.string.terms_and_conditions), new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						startActivity(WebViewActivity.getDefaultIntent(ctx, getString(R.string.terms_and_conditions),
								"https://res.vendor.example/termsandconditions/" + uiLanguage.getUiLang() + "/android.html", true));
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setFakeBoldText(true);
					}
				}, 0)
				.append(" ")
				.append(getString(R.string.and))
				.append(" ")
				.append(getString(R.string.privacy_statements), new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						startActivity(WebViewActivity.getDefaultIntent(ctx, getString(R.string.privacy_statements),
								"https://res.vendor.example/privacypolicy/" + uiLanguage.getUiLang() + "/android.html", true));
					}

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setFakeBoldText(true);
					}
				}, 0)
				.append(" ")
				.append(getString(R.string.registration_terms_end, ElbedorRuntimeHelper.getAppName())));

		// Spans receive taps only with LinkMovementMethod; the transparent highlight hides the tap
		// highlight.
		txTerms.setMovementMethod(LinkMovementMethod.getInstance());
		txTerms.setHighlightColor(Color.TRANSPARENT);

		// Facebook results are routed through this manager; onActivityResult hands them on to it.
		callbackManager = CallbackManager.Factory.create();

		LoginButton facebookLoginButton = rootView.findViewById(R.id.btn_facebook);
		// Asks Facebook for the email permission and binds the button to this fragment so the
		// result comes back through its onActivityResult.
		facebookLoginButton.setPermissions("email");
		facebookLoginButton.setFragment(this);
		facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				loginWithFacebook(ctx, loginResult);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException e) {
				Toast.makeText(ctx, R.string.generic_login_failed, Toast.LENGTH_LONG).show();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The Facebook token becomes credentials that are also reused by the sign-up fallback. The
	 * progress dialog starts with the syncing message because the task first syncs pending data.
	 */
	private void loginWithFacebook(Context ctx, LoginResult loginResult) {
		final AuthRequestWithCredentials.FacebookCredentials credentials = new AuthRequestWithCredentials.FacebookCredentials(loginResult.getAccessToken().getToken());
		final ProgressDialog loginProgress = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
		loginProgress.show();

		new LoginTask(ctx, credentials, new LoginTask.LoginListener() {
			@Override
			public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLoginSyncFailed(T task) {
				loginProgress.hide();
				new PreAccountActionSyncFailedDialog(ctx, (dialog, which) -> task.doContinue(),
						(dialog, which) -> {
							task.doRetry();
							loginProgress.show();
						}, (dialog, which) -> task.doAbort()).show();
			}

			@Override
			public void onLoginAboutToStart() {
				loginProgress.setMessage(getString(R.string.logging_in));
				loginProgress.show();
			}

			@Override
			public void onLoginFailed(VolleyError error) {
				loginProgress.hide();

				// A 401 reply means Facebook login failed for this account, so sign-up is tried
				// with the same credentials. Any other failure, including a null error or no
				// response, only shows a toast.
				if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
					final ProgressDialog signupProgress = ProgressDialog.show(ctx, null, getString(R.string.syncing_unsynced_data), true);
					signupProgress.show();
					new SignupTask(ctx, null, credentials, new SignupTask.SignupListener() {
						@Override
						public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreSignupSyncFailed(T task) {
							signupProgress.hide();
							new PreAccountActionSyncFailedDialog(ctx, (dialog, which) -> task.doContinue(),
									(dialog, which) -> {
										task.doRetry();
										signupProgress.show();
									}, (dialog, which) -> task.doAbort()).show();
						}

						@Override
						public void onSignupAboutToStart() {
							signupProgress.setMessage(getString(R.string.signing_up));
							signupProgress.show();
						}

						@Override
						public void onSignupFailed(VolleyError error) {
							signupProgress.hide();
							Toast.makeText(ctx, R.string.fb_login_error, Toast.LENGTH_LONG).show();
						}

						@Override
						public void onSignupCompletedSuccessfully() {
							signupProgress.hide();
							Toast.makeText(ctx, R.string.signup_success, Toast.LENGTH_LONG).show();

							FragmentActivity activity = getActivity();
							if (activity != null) {
								Intent intent = MapActivity.getDefaultIntent(activity);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					}, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					Toast.makeText(ctx, R.string.fb_login_error, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onLoginCompletedSuccessfully() {
				loginProgress.hide();
				Toast.makeText(ctx, R.string.login_success, Toast.LENGTH_LONG).show();
				ElbedorIAPHandler elbedorIAPHandler = ElbedorIAPHandler.getInstance();
				if (elbedorIAPHandler != null) {
					elbedorIAPHandler.queryInventory();
				}

				FragmentActivity activity = getActivity();
				if (activity != null) {
					// CLEAR_TOP clears activities above an existing MapActivity in the task.
					Intent intent = MapActivity.getDefaultIntent(activity);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Starts the email sign-up screen from the given context.
	 */
	private void elbedorSignUp(Context context) {
		context.startActivity(SignUpEmailActivity.getDefaultIntent(context));
	}

	/**
	 * Starts the login screen from the given context.
	 */
	private void login(Context context) {
		context.startActivity(LoginActivity.getDefaultIntent(context));
	}
}
