/*
 * POST request for the images of one booking. The id goes both into the URL query and, as a
 * string, into the exposed uniqueIds field.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.BookingImagesResponse;

public class BookingImagesRequest extends ElbedorHubRequest<BookingImagesResponse> {

    @Expose
    String uniqueIds;

    public BookingImagesRequest(final long uniqueId, final Response.Listener<BookingImagesResponse> listener, final Response.ErrorListener errorListener) {
        //  booking/images?id=12345
        super(Method.POST, "booking/images?id="+String.valueOf(uniqueId), BookingImagesResponse.class, listener, errorListener);
        // For uniqueId 12345 the URL is booking/images?id=12345, and uniqueIds holds "12345".
        this.uniqueIds = String.valueOf(uniqueId);
    }
}
