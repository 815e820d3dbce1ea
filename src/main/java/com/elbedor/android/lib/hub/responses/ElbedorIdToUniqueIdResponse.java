package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A nested list: each inner list holds unique ids; how they line up with the requested elbedorIds is
 * set by the server.
 */
public class ElbedorIdToUniqueIdResponse extends ElbedorHubResponse {

    @Expose
    List<List<Long>> uniqueIds;

    public List<List<Long>> getUniqueIds() {
        return uniqueIds;
    }

    public void setUniqueIds(List<List<Long>> uniqueIds) {
        this.uniqueIds = uniqueIds;
    }

    @Override
    public String toString() {
        return "ElbedorIdToUniqueIdResponse{" +
            "uniqueIds=" + uniqueIds +
            '}';
    }
}
