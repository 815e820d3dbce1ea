package com.elbedor.android.lib.hub.tasks;

import android.content.Context;

import com.android.volley.VolleyError;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.sync.SyncCallback;

/**
 * Signs up with the hub: the device's changes go up first, then the device's user becomes an
 * account with the credentials (and the user name, if given), its tokens are kept and synced.
 */
public class SignupTask extends HubTask
{
	public interface SignupListener
	{
		<T extends Continueable & Abortable & Retryable> void onPreSignupSyncFailed(T callback);

		void onSignupAboutToStart();

		void onSignupFailed(VolleyError error);

		void onSignupCompletedSuccessfully();
	}

	private final String username;
	private final AuthRequestWithCredentials.Credentials credentials;
	private final SignupListener listener;

	public SignupTask(final Context context, final String username, final AuthRequestWithCredentials.Credentials credentials, final SignupListener listener, final SyncCallback syncCallback)
	{
		super(context, syncCallback);
		this.username = username;
		this.credentials = credentials;
		this.listener = listener;
	}

	@Override
	Outcome run() throws InterruptedException
	{
		// An abort ends the task before any sign-up. ABORTED calls no listener.
		if (!syncUp(() -> listener.onPreSignupSyncFailed(answer)))
		{
			return Outcome.ABORTED;
		}
		tell(listener::onSignupAboutToStart);
		// signup is true here. username may be null when none was given.
		if (!authenticate(true, credentials, username))
		{
			return Outcome.FAILED;
		}
		// The result of the down-sync is not checked. The sign-up is a SUCCESS even if this sync
		// fails or times out.
		sync(false);
		return Outcome.SUCCESS;
	}

	@Override
	protected void onPostExecute(final Outcome outcome)
	{
		// ABORTED calls no listener method.
		if (outcome == Outcome.SUCCESS)
		{
			listener.onSignupCompletedSuccessfully();
		}
		else if (outcome == Outcome.FAILED)
		{
			listener.onSignupFailed(error);
		}
	}
}
