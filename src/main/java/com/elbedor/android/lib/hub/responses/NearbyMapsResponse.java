/*
 * Gson-mapped reply listing nearby maps, each with its map id, distance and inside flag. The list
 * stays null when the JSON has no nearbyMaps field.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubNearbyMap;

import java.util.ArrayList;

public class NearbyMapsResponse extends ElbedorHubResponse {

    @Expose
    private ArrayList<HubNearbyMap> nearbyMaps;

    public ArrayList<HubNearbyMap> getNearbyMaps() {
        return nearbyMaps;
    }

    public void setNearbyMaps(ArrayList<HubNearbyMap> nearbyMaps) {
        this.nearbyMaps = nearbyMaps;
    }

    @Override
    public String toString() {
        return "NearbyMapsResponse{" +
            "nearbyMaps=" + nearbyMaps +
            '}';
    }

}
