/*
 * Reply type for the nearby-maps request. It holds a Gson-exposed list of HubNearbyMap entries,
 * with accessors and a toString that prints the list.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubNearbyMap;

import java.util.ArrayList;

public class MapsNearbyResponse extends ElbedorHubResponse {

	@Expose
	private ArrayList<HubNearbyMap> nearbyMaps;
	
	/**
	 * The no-argument constructor leaves nearbyMaps null until a setter call or Gson fills it.
	 */
	public MapsNearbyResponse() {
    }
	
	public ArrayList<HubNearbyMap> getNearbyMaps() {
		return nearbyMaps;
	}

	public void setNearbyMaps(ArrayList<HubNearbyMap> nearbyMaps) {
		this.nearbyMaps = nearbyMaps;
	}

	@Override
    public String toString() {
	    return "MapsNearbyResponse{" +
	            "nearbyMaps=" + nearbyMaps +
	            '}';
    }
	
}
