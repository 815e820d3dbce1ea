/*
 * Gson-mapped booking entry that pairs a unique id with its list of images; BookingImagesResponse
 * holds a list of these under hotels.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class HubBooking {

    /**
     * Both fields are left null when the JSON lacks them.
     */
    @Expose
    String uniqueId;

    @Expose
    ArrayList<HubImage> images;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public ArrayList<HubImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<HubImage> images) {
        this.images = images;
    }

    @Override
    public String toString() {
        return "HubBooking{" +
            "uniqueId=" + uniqueId + ", "+
            "images=" + images +
            '}';
    }
}
