package com.elbedor.android.lib.hub.responses;

import com.elbedor.android.lib.hub.entities.HubUser;
import com.google.gson.annotations.Expose;

/** The user's profile on the hub, with the user's hub id. */
public class UserProfileResponse extends ElbedorHubResponse
{
	@Expose
	private long userId;
	@Expose
	private HubUser user;

	/**
	 * The hub id. DownSyncUserProfileCallable stores it as the user row's hubId.
	 */
	public long getUserId()
	{
		return userId;
	}

	public HubUser getUser()
	{
		return user;
	}
}
