/*
 * Fetches the user's profile with a direct request rather than a sync download, and stores it in
 * the users table together with the user's hub id.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.requests.UserProfileRequest;
import com.elbedor.android.lib.hub.responses.UserProfileResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

/** Stores the user's profile from the hub as the device's one user. */
public class DownSyncUserProfileCallable extends HubSyncCallable
{
	public DownSyncUserProfileCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		final RequestFuture<UserProfileResponse> future = RequestFuture.newFuture();
		final UserProfileResponse profile = hub.queryAndWait(new UserProfileRequest(future, future), future);
		final ContentValues values = profile.getUser().toContentValues();
		values.put("hubId", profile.getUserId());
		// The selection "1" matches every row, so the first stored user is updated, and an empty
		// table gets a new row; the first sync inserts and later ones update that same row.
		upsert(HubContract.Users.getContentUri(), findId(HubContract.Users.getContentUri(), "1"), values);
		return null;
	}
}
