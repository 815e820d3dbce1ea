/*
 * POST request for the images and users of one poi, addressed by uniqueId in the URL and, in the
 * body, by hubMapObjId.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.responses.PoiImagesResponse;

public class PoiImagesRequest extends ElbedorHubRequest<PoiImagesResponse> {

    @Expose
    Long hubMapObjId;

    public PoiImagesRequest(final Long uniqueId, final Long hubMapObjId, final Response.Listener<PoiImagesResponse> listener, final Response.ErrorListener errorListener) {
        //  poi/1/images, with uniqueId being part of the URL
        super(Method.POST, String.format("poi/%1$d/images", uniqueId != null ? uniqueId : 0), PoiImagesResponse.class, listener, errorListener);
        // The check runs after super, so a request with neither id fails with
        // IllegalArgumentException.
        if (uniqueId == null && hubMapObjId == null) {
            throw new IllegalArgumentException("Either uniqueId or hubMapObjId must be set!");
        }
        this.hubMapObjId = hubMapObjId;
    }
}
