package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's log-in button (see com.facebook.CallbackManager): a tap opens the
 * SDK's log-in screen for a result from the fragment set; the host hands that result to the
 * callback manager, which tells the registered callback.
 */
public class LoginButton extends Button {

	static final int REQUEST_CODE_LOGIN = 64206;

	private Fragment fragment;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Log in with Facebook");
		setOnClickListener(v -> fragment.startActivityForResult(new Intent(getContext(), FacebookActivity.class), REQUEST_CODE_LOGIN));
	}

	/**
	 * Ignored here; the SDK asks the user for these permissions at log-in.
	 */
	public void setPermissions(String... permissions) {
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE_LOGIN, (resultCode, data) -> {
			if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(FacebookActivity.EXTRA_ACCESS_TOKEN)) {
				callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN))));
			} else {
				callback.onCancel();
			}
		});
	}
}
