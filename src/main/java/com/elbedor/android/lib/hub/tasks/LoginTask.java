/*
 * Each constructor sets exactly one of credentials or tokens, and run picks its branch by whether
 * tokens is null. The background steps are: sync up, announce the start, get or store tokens, then
 * sync down. onPostExecute turns the outcome into a listener call.
 */
package com.elbedor.android.lib.hub.tasks;

import android.content.Context;

import com.android.volley.VolleyError;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.elbedor.android.lib.hub.sync.SyncCallback;

/**
 * Logs in to the hub with credentials, or with the tokens the hub already answered (after a
 * password reset): the device's changes go up first, then the account's tokens are kept and the
 * account's data is synced down.
 */
public class LoginTask extends HubTask
{
	public interface LoginListener
	{
		<T extends Continueable & Abortable & Retryable> void onPreLoginSyncFailed(T callback);

		void onLoginAboutToStart();

		void onLoginFailed(VolleyError error);

		void onLoginCompletedSuccessfully();
	}

	private final AuthRequestWithCredentials.Credentials credentials;
	private final TokenResponse tokens;
	private final LoginListener listener;

	public LoginTask(final Context context, final AuthRequestWithCredentials.Credentials credentials, final LoginListener listener, final SyncCallback syncCallback)
	{
		super(context, syncCallback);
		this.credentials = credentials;
		this.tokens = null;
		this.listener = listener;
	}

	public LoginTask(final Context context, final TokenResponse tokens, final LoginListener listener, final SyncCallback syncCallback)
	{
		super(context, syncCallback);
		this.credentials = null;
		this.tokens = tokens;
		this.listener = listener;
	}

	@Override
	Outcome run() throws InterruptedException
	{
		// Any answer other than continue or retry ends the run here with ABORTED.
		if (!syncUp(() -> listener.onPreLoginSyncFailed(answer)))
		{
			return Outcome.ABORTED;
		}
		// Runs on the main thread without waiting, while the task goes on in the background.
		tell(listener::onLoginAboutToStart);
		// Tokens handed to the constructor skip the hub request. Credentials are otherwise sent as
		// a login, with signup false and no user name.
		if (tokens != null)
		{
			hub.storeTokens(tokens);
		}
		else if (!authenticate(false, credentials, null))
		{
			return Outcome.FAILED;
		}
		// The result of the down sync is ignored; the login counts as a success once the tokens
		// are stored.
		sync(false);
		return Outcome.SUCCESS;
	}

	@Override
	protected void onPostExecute(final Outcome outcome)
	{
		// ABORTED, whether from the user's answer or an interruption, calls no listener method.
		if (outcome == Outcome.SUCCESS)
		{
			listener.onLoginCompletedSuccessfully();
		}
		else if (outcome == Outcome.FAILED)
		{
			listener.onLoginFailed(error);
		}
	}
}
