package com.elbedor.android.lib.hub.responses;

import com.elbedor.android.lib.hub.entities.HubMessage;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/** A page of Discover messages, with the query of the next page (null on the last). */
public class MessagesResponse extends ElbedorHubResponse
{
	@Expose
	private ArrayList<HubMessage> messages;
	@Expose
	private String nextPageGetParams;

	public ArrayList<HubMessage> getMessages()
	{
		return messages;
	}

	public String getNextPageGetParams()
	{
		return nextPageGetParams;
	}

	/** Adds the next page's messages, and takes its next page. */
	public void append(final MessagesResponse next)
	{
		// The next page's messages go after this page's, so page order is kept. next itself is not
		// changed.
		messages.addAll(next.messages);
		// A null from the last page marks the combined result as complete too.
		nextPageGetParams = next.nextPageGetParams;
	}
}
