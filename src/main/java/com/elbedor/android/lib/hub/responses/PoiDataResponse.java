package com.elbedor.android.lib.hub.responses;

import com.elbedor.android.lib.hub.entities.HubPlace;
import com.google.gson.annotations.Expose;

import java.util.List;

/** The hub's data of the places asked for, those it knows. */
public class PoiDataResponse extends ElbedorHubResponse
{
	@Expose
	private List<HubPlace> pois;

	/**
	 * Places the hub lacks are absent, so the list can be shorter than asked.
	 */
	public List<HubPlace> getPois()
	{
		return pois;
	}
}
