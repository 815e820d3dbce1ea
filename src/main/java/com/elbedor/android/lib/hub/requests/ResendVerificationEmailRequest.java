package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

/** Asks the hub to mail the user's address verification link again. */
public class ResendVerificationEmailRequest extends ElbedorHubRequest<EmptyHubResponse>
{
	/**
	 * Takes no user or address: the request itself names neither.
	 */
	public ResendVerificationEmailRequest(final Response.Listener<EmptyHubResponse> listener, final Response.ErrorListener errorListener)
	{
		super(Method.POST, "user/verification/resend", EmptyHubResponse.class, listener, errorListener);
	}
}
