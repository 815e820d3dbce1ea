/*
 * GET request to oauth/token that overrides how the Authorization header is built. The header is
 * chosen by the token type given at construction: ACCESS or REFRESH adds the stored access or
 * refresh token, and NONE adds no header.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.elbedor.android.lib.hub.responses.TokenResponse;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TokenRequest extends ElbedorHubRequest<TokenResponse> {

    /**
     * Must be set to a value; a null here makes the switch in addAuthorizationHeader throw
     * NullPointerException.
     */
    TokenType tokenTypeToInclude = null;

    public enum TokenType {
        ACCESS,
        REFRESH,
        NONE
    }

    /**
     * The three false flags go to ElbedorHubRequest; their meaning is defined there.
     */
    public TokenRequest(TokenType tokenTypeToInclude, final Response.Listener<TokenResponse> listener, final Response.ErrorListener errorListener) {
        //      oauth/token
        super(Method.GET, "oauth/token", TokenResponse.class, listener, errorListener, false, false, false);
        this.tokenTypeToInclude = tokenTypeToInclude;
    }

    /**
     * hub is inherited from ElbedorHubRequest and supplies the stored tokens.
     */
    @Override
    protected void addAuthorizationHeader(final Map<String, String> headers) throws AuthFailureError {
        String token;
        final TokenType t = tokenTypeToInclude;
        switch (t) {
            case ACCESS:
                token = hub.getAccessToken();
                break;
            case REFRESH:
                token = hub.getRefreshToken();
                break;
            case NONE:
            default:
                // NONE leaves the headers untouched.
                return;
        }
        // Both ACCESS and REFRESH tokens are sent with the Refresh prefix, e.g. "Refresh abc".
        if (!StringUtils.isEmpty(token)) {
            headers.put("Authorization", String.format("Refresh %1$s", token));
        } else {
            // A null or empty token makes the request fail with AuthFailureError instead of going
            // out without the header.
            throw new AuthFailureError("Could not get an auth token");
        }
    }
}
