/*
 * Gson-mapped entry of NearbyMapsResponse giving a map id, a distance and an inside flag.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

public class HubNearbyMap {

    /**
     * All fields are boxed, so any value missing from the JSON stays null.
     */
    @Expose
    private Integer mapId;

    @Expose
    private Float distance;

    @Expose
    private Boolean inside;

    public Integer getMapId() {
        return mapId;
    }

    public void setMapId(Integer mapId) {
        this.mapId = mapId;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

    /**
     * Returns a Boolean that may be null; using it directly in a condition would throw
     * NullPointerException on unboxing.
     */
    public Boolean isInside() {
        return inside;
    }

    public void setInside(Boolean inside) {
        this.inside = inside;
    }

    @Override
    public String toString() {
        return "HubNearbyMap{" +
            "mapId=" + mapId +
            ", distance=" + distance +
            ", inside=" + inside +
            '}';
    }

}
