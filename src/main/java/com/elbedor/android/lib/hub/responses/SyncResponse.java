package com.elbedor.android.lib.hub.responses;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The hub's side of a sync of one kind of rows: the rows that changed since the time asked for, or
 * the rows just sent with their hub ids, and the hub's time to ask from next.
 */
public class SyncResponse extends ElbedorHubResponse
{
	@Expose
	private long serverTime;
	@Expose
	private List<JsonObject> items;

	/**
	 * Pass this as since in the next GET SyncRequest of the same kind.
	 */
	public long getServerTime()
	{
		return serverTime;
	}

	public List<JsonObject> getItems()
	{
		return items;
	}
}
