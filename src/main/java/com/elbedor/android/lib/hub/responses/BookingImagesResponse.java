/*
 * Gson-mapped reply to BookingImagesRequest. The hotels list holds one HubBooking, with its unique
 * id and images, per entry; it is null if the JSON lacks it.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubBooking;

import java.util.ArrayList;

public class BookingImagesResponse extends ElbedorHubResponse {

    @Expose
    ArrayList<HubBooking> hotels;

    public ArrayList<HubBooking> getHotels() {
        return hotels;
    }

    public void setHotels(ArrayList<HubBooking> hotels) {
        this.hotels = hotels;
    }

    @Override
    public String toString() {
        return "BookingImagesResponse{" +
            "hotels=" + hotels +
            '}';
    }
}
