/*
 * Builds a POST request to the hub path map/nearby that carries a latitude and longitude marked
 * @Expose for Gson. The parent receives MapsNearbyResponse.class together with both listeners, so
 * a reply reaches the caller as a MapsNearbyResponse or as an error.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.MapsNearbyResponse;

public class MapsNearbyRequest extends ElbedorHubRequest<MapsNearbyResponse> {
	@Expose
	private double lat;
	@Expose
	private double lon;
	
	public MapsNearbyRequest(double lat, double lon, Response.Listener<MapsNearbyResponse> listener,
            Response.ErrorListener errorListener) {
	    // Java requires the super call first, so the coordinates are stored only after the parent
	    // is set up.
	    super(Method.POST, "map/nearby", MapsNearbyResponse.class, listener, errorListener);
	    this.lat = lat;
	    this.lon = lon;
    }
}
