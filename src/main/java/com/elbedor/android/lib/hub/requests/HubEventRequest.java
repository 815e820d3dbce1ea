/*
 * Uploads a HubEventBody to upload/bin: the body is turned into JSON with Gson, encrypted with
 * CryptorHelper, Base64-encoded, and sent as the raw UTF-8 request body.
 */
package com.elbedor.android.lib.hub.requests;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.helpers.CryptorHelper;
import com.elbedor.android.lib.hub.entities.HubEventBody;
import com.elbedor.android.lib.hub.responses.HubEventResponse;

import java.nio.charset.Charset;

public class HubEventRequest extends ElbedorHubRequest<HubEventResponse> {

    /**
     * Computed once in the constructor, so every call to getBody returns the same bytes.
     */
    private String encryptedString;

    public HubEventRequest(HubEventBody event, final Response.Listener<HubEventResponse> listener, final Response.ErrorListener errorListener) {
        super(Method.POST, "upload/bin", HubEventResponse.class, listener, errorListener);
        String json = new Gson().toJson(event);
        Logger.i("HubEventRequest", "json: " + json);
        // Base64.DEFAULT wraps lines and ends with a newline; trim removes the trailing line break
        // but keeps inner ones.
        encryptedString = Base64.encodeToString(CryptorHelper.encrypt(json), Base64.DEFAULT).trim();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        Logger.i("HubEventRequest", "base64: " + encryptedString);
        return encryptedString.getBytes(Charset.forName("UTF-8"));
    }
}
