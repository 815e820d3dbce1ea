package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.google.gson.annotations.Expose;

/** Tells the hub where the user is, by destination tag or by position; the hub delivers that place's messages. */
public class IAmOnLocationRequest extends ElbedorHubRequest<EmptyHubResponse>
{
	/**
	 * Each constructor sets only one form. The other fields stay null and are sent as null, e.g.
	 * {"tagId":5,"lat":null,"lon":null}.
	 */
	@Expose
	private Long tagId;
	@Expose
	private Double lat;
	@Expose
	private Double lon;

	public IAmOnLocationRequest(final long tagId, final Response.Listener<EmptyHubResponse> listener, final Response.ErrorListener errorListener)
	{
		super(Method.POST, "user/iamonlocation", EmptyHubResponse.class, listener, errorListener);
		this.tagId = tagId;
	}

	public IAmOnLocationRequest(final double lat, final double lon, final Response.Listener<EmptyHubResponse> listener, final Response.ErrorListener errorListener)
	{
		super(Method.POST, "user/iamonlocation", EmptyHubResponse.class, listener, errorListener);
		this.lat = lat;
		this.lon = lon;
	}
}
