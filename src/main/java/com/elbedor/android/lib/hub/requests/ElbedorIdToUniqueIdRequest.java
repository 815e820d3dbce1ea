package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.ElbedorIdToUniqueIdResponse;

import java.util.List;

/**
 * Sends the given elbedorIds in the POST body; the list is stored as passed, not copied.
 */
public class ElbedorIdToUniqueIdRequest extends ElbedorHubRequest<ElbedorIdToUniqueIdResponse> {

    @Expose
    List<Long> elbedorIds;

    public ElbedorIdToUniqueIdRequest(final List<Long> elbedorIds, final Response.Listener<ElbedorIdToUniqueIdResponse> listener, final Response.ErrorListener errorListener) {
        super(Method.POST, "map/ulmonidtouniqueid", ElbedorIdToUniqueIdResponse.class, listener, errorListener);
        this.elbedorIds = elbedorIds;
    }

}
