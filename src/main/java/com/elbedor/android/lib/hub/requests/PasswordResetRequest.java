package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.google.gson.annotations.Expose;

/** Sets a new password with the token of a reset link; the hub answers the account's tokens. */
public class PasswordResetRequest extends ElbedorHubRequest<TokenResponse>
{
	@Expose
	private final String resetToken;
	@Expose
	private final String newPassword;

	/**
	 * The token and the new password are sent as given. The new password is not hashed here.
	 */
	public PasswordResetRequest(final String resetToken, final String newSha1Password, final Response.Listener<TokenResponse> listener, final Response.ErrorListener errorListener)
	{
		// The answer is a TokenResponse, unlike the other password requests, which answer empty.
		super(Method.POST, "user/password/reset", TokenResponse.class, listener, errorListener);
		this.resetToken = resetToken;
		this.newPassword = newSha1Password;
	}
}
