package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.google.gson.annotations.Expose;

/** Asks the hub to mail a password reset link to the account of this address. */
public class PasswordForgotRequest extends ElbedorHubRequest<EmptyHubResponse>
{
	@Expose
	private final String email;

	/**
	 * The address goes into the body as given, with no trimming or case change here.
	 */
	public PasswordForgotRequest(final String email, final Response.Listener<EmptyHubResponse> listener, final Response.ErrorListener errorListener)
	{
		// Renaming the email field renames the key the hub receives.
		super(Method.POST, "user/password/forgot", EmptyHubResponse.class, listener, errorListener);
		this.email = email;
	}
}
