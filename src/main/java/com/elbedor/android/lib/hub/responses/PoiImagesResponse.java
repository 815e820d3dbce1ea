/*
 * Gson-mapped reply to PoiImagesRequest carrying two separate lists, images and users. No link
 * between the two lists is kept here, and either stays null if the JSON lacks it.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubImage;
import com.elbedor.android.lib.hub.entities.HubUser;

import java.util.ArrayList;

public class PoiImagesResponse extends ElbedorHubResponse {

    @Expose
    ArrayList<HubImage> images;

    @Expose
    ArrayList<HubUser> users;

    public ArrayList<HubImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<HubImage> images) {
        this.images = images;
    }

    public ArrayList<HubUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<HubUser> users) {
        this.users = users;
    }

    @Override
    public String toString() {
        return "PoiImagesResponse{" +
            "images=" + images + ", "+
            "users=" + users +
            '}';
    }
}
