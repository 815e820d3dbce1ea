package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.google.gson.annotations.Expose;

/**
 * Logs in to ("auth/login") or signs up with ("auth/signup") the hub with e-mail and password or a
 * Facebook token; sent with the device's current (anonymous) user's token, whose data the hub hands
 * on to the account. The hub answers 401 to a log-in that matches no account.
 */
public class AuthRequestWithCredentials extends ElbedorHubRequest<TokenResponse>
{
	public abstract static class Credentials
	{
	}

	public static class EmailCredentials extends Credentials
	{
		@Expose
		private final String email;
		/** SHA-1 of the password, in hex. */
		@Expose
		private final String password;

		public EmailCredentials(final String email, final String sha1Password)
		{
			this.email = email;
			// Sent under the key "password".
			this.password = sha1Password;
		}
	}

	public static class FacebookCredentials extends Credentials
	{
		@Expose
		private final String facebookToken;

		public FacebookCredentials(final String facebookToken)
		{
			this.facebookToken = facebookToken;
		}
	}

	@Expose
	private final Credentials credentials;
	/**
	 * A null username is still sent, as null.
	 */
	@Expose
	private final String username;

	/** A log-in, or with signup a sign-up (username may be null). */
	public AuthRequestWithCredentials(final boolean signup, final Credentials credentials, final String username, final Response.Listener<TokenResponse> listener, final Response.ErrorListener errorListener)
	{
		// No cache. A 401 here is a failed log-in, so the token is not renewed and the error
		// reaches the listener. No retry on timeout, so a sign-up is never sent twice.
		super(Method.POST, signup ? "auth/signup" : "auth/login", TokenResponse.class, listener, errorListener, false, false, false);
		this.credentials = credentials;
		this.username = username;
	}
}
