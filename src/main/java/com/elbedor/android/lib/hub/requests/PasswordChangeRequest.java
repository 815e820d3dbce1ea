/*
 * Posts the old and new password to user/password/change through the default constructor, so token
 * renewal and the retry after a timeout both apply. The answer has no body.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.google.gson.annotations.Expose;

/** Changes the user's password; the hub answers 409 when the old one is wrong. */
public class PasswordChangeRequest extends ElbedorHubRequest<EmptyHubResponse>
{
	/**
	 * The field names become the JSON keys oldPassword and newPassword.
	 */
	@Expose
	private final String oldPassword;
	@Expose
	private final String newPassword;

	/**
	 * Both values are sent unchanged, so the caller hashes them first.
	 */
	public PasswordChangeRequest(final String oldSha1Password, final String newSha1Password, final Response.Listener<EmptyHubResponse> listener, final Response.ErrorListener errorListener)
	{
		super(Method.POST, "user/password/change", EmptyHubResponse.class, listener, errorListener);
		this.oldPassword = oldSha1Password;
		this.newPassword = newSha1Password;
	}
}
