/*
 * Builds a GET request for the hub path user/profile, typed to UserProfileResponse, that reports
 * to the given success and error listeners.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;

public class UserProfileRequest extends ElbedorHubRequest<UserProfileResponse> {

    public UserProfileRequest(Response.Listener<UserProfileResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "user/profile", UserProfileResponse.class, listener, errorListener);
    }
}
