/*
 * Asks the hub, by GET, for the messages of a tag, a page at a time. The first response is parsed
 * as usual. If internal paging is on, the same worker then sends one request per following page,
 * blocks until each answers, and appends each page to the first response. The caller gets a single
 * combined response, or an error if any page fails.
 */
package com.elbedor.android.lib.hub.requests;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.hub.responses.MessagesResponse;

/**
 * The Discover messages of a tag in the given languages, a page at a time. Unless told otherwise,
 * the request fetches the following pages itself and answers all messages at once.
 */
public class MessagesRequest extends ElbedorHubRequest<MessagesResponse>
{
	/**
	 * Requests built for the following pages set this to false, so that each of them returns only
	 * its own page.
	 */
	private boolean handlePagingInternally = true;

	public MessagesRequest(final long tagId, final String lang, final Response.Listener<MessagesResponse> listener, final Response.ErrorListener errorListener)
	{
		this(tagId, new String[] { lang }, listener, errorListener);
	}

	public MessagesRequest(final long tagId, final String[] langs, final Response.Listener<MessagesResponse> listener, final Response.ErrorListener errorListener)
	{
		// For tagId 5 and langs {"en", "de"}, the query string is "tagId=5&lang=en,de".
		this("tagId=" + tagId + "&lang=" + TextUtils.join(",", langs), listener, errorListener);
	}

	/** The page after the previous response's. */
	public MessagesRequest(final MessagesResponse previous, final Response.Listener<MessagesResponse> listener, final Response.ErrorListener errorListener)
	{
		// The previous response's getNextPageGetParams must not be null, or the path ends in
		// "null".
		this(previous.getNextPageGetParams(), listener, errorListener);
	}

	private MessagesRequest(final String getParams, final Response.Listener<MessagesResponse> listener, final Response.ErrorListener errorListener)
	{
		super(Method.GET, "messages?" + getParams, MessagesResponse.class, listener, errorListener);
	}

	public void setHandlePagingInternally(final boolean handlePagingInternally)
	{
		this.handlePagingInternally = handlePagingInternally;
	}

	@Override
	protected Response<MessagesResponse> parseNetworkResponse(final NetworkResponse response)
	{
		final Response<MessagesResponse> page = super.parseNetworkResponse(response);
		final MessagesResponse messages = page.result;
		// The loop ends only when the combined response reports no next page, so it depends on
		// append changing what getNextPageGetParams returns.
		while (handlePagingInternally && messages != null && messages.getNextPageGetParams() != null)
		{
			final RequestFuture<MessagesResponse> future = RequestFuture.newFuture();
			// The future serves as both listener and error listener, so a failure surfaces from
			// the wait.
			final MessagesRequest next = new MessagesRequest(messages, future, future);
			next.setHandlePagingInternally(false);
			try
			{
				// Blocks the thread that parses the response until that page has arrived.
				messages.append(hub.queryAndWait(next, future));
			}
			catch (Exception e)
			{
				// One failed page fails the whole request, and the pages already read are dropped.
				return Response.error(new VolleyError(e));
			}
		}
		// page holds the same messages object, which now includes every appended page.
		return page;
	}
}
