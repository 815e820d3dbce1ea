package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;

/** Asks the hub to deliver the user's first Discover messages; the next sync brings them. */
public class ScheduleFirstMessagesRequest extends ElbedorHubRequest<EmptyHubResponse>
{
	/**
	 * Success only means the messages were scheduled. They arrive through a later usermessages
	 * download.
	 */
	public ScheduleFirstMessagesRequest(final Response.Listener<EmptyHubResponse> listener, final Response.ErrorListener errorListener)
	{
		super(Method.POST, "user/messages/first", EmptyHubResponse.class, listener, errorListener);
	}
}
