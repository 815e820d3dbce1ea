package com.elbedor.android.lib.hub.responses;

/** The hub's answer to an ElbedorHubRequest, read from JSON (its @Expose fields). */
public class ElbedorHubResponse
{
	@Override
	public String toString()
	{
		// Only the class name, so logging a response prints none of its fields.
		return getClass().getSimpleName();
	}
}
