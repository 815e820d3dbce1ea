/*
 * Builds a POST request to the hub path poi/data that carries a list of POI unique ids marked
 * @Expose. The parent receives PoiDataResponse.class and the listeners that handle the reply.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.PoiDataResponse;

import java.util.List;

public class PoiDataRequest extends ElbedorHubRequest<PoiDataResponse> {
	@Expose
	private List<Long> uniqueIds;
	
	public PoiDataRequest(List<Long> uniqueIds, Response.Listener<PoiDataResponse> listener,
            Response.ErrorListener errorListener) {
	    super(Method.POST, "poi/data", PoiDataResponse.class, listener, errorListener);
	    // Stores the caller's list by reference without copying it, so the caller's later changes
	    // to that list show up in this request.
	    this.uniqueIds = uniqueIds;
    }

}
