package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;

/** The tokens of a hub user and the user's id: answer to the token and log-in requests. */
public class TokenResponse extends ElbedorHubResponse
{
	@Expose
	String accessToken;
	@Expose
	String refreshToken;
	@Expose
	long userId;

	public String getAccessToken()
	{
		return accessToken;
	}

	public String getRefreshToken()
	{
		return refreshToken;
	}

	public long getUserId()
	{
		return userId;
	}

	@Override
	public String toString()
	{
		// Prints only the user id; the tokens never appear in this text.
		return "TokenResponse{userId=" + userId + '}';
	}
}
