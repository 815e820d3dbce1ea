package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.SyncResponse;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

/** Sends the user's changed rows of one kind to the hub ("sync/&lt;kind&gt;"), or gets those that changed there since a hub time. */
public class SyncRequest extends ElbedorHubRequest<SyncResponse>
{
	/**
	 * Left null by the GET constructor, where only the query string carries data.
	 */
	@Expose
	private List<JsonObject> items;

	public SyncRequest(final String kind, final List<JsonObject> items, final Response.Listener<SyncResponse> listener, final Response.ErrorListener errorListener)
	{
		// kind goes into the path unescaped; for example, kind "lists" gives "sync/lists".
		super(Method.POST, "sync/" + kind, SyncResponse.class, listener, errorListener);
		this.items = items;
	}

	public SyncRequest(final String kind, final long since, final Response.Listener<SyncResponse> listener, final Response.ErrorListener errorListener)
	{
		// since should be the last getServerTime() of this kind; for example, 42 gives
		// "sync/tags?since=42".
		super(Method.GET, "sync/" + kind + "?since=" + since, SyncResponse.class, listener, errorListener);
	}
}
