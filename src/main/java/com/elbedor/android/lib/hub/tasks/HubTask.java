package com.elbedor.android.lib.hub.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.responses.TokenResponse;
import com.elbedor.android.lib.hub.sync.SyncCallback;
import com.elbedor.android.lib.hub.sync.SyncFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An account action (log-in, sign-up, logout) in the background: the device's changes are synced
 * up to the hub first; when that fails, the listener is asked whether to continue anyway, retry or
 * abort (it answers through the Answer it is handed). The listener's callbacks run
 * on the main thread.
 */
public abstract class HubTask extends AsyncTask<Void, Runnable, HubTask.Outcome>
{
	public interface Continueable
	{
		void doContinue();
	}

	public interface Abortable
	{
		void doAbort();
	}

	public interface Retryable
	{
		void doRetry();
	}

	enum Outcome
	{
		SUCCESS, FAILED, ABORTED
	}

	private enum Decision
	{
		CONTINUE, ABORT, RETRY
	}

	/**
	 * A sync that takes longer than this counts as failed.
	 */
	private static final long SYNC_TIMEOUT_MINUTES = 5;

	protected final Context context;
	protected final ElbedorHub hub;
	private final SyncCallback syncCallback;
	/**
	 * Set by decide and read by ask, both under the task's lock. Null means the current question
	 * has no answer yet.
	 */
	private Decision decision;
	/** Handed to the listener with each question. */
	final Answer answer = new Answer();
	/** Why the action failed, when the hub refused it. */
	protected VolleyError error;

	/** The sync callback, if any, also hears the syncs the task runs. */
	HubTask(final Context context, final SyncCallback syncCallback)
	{
		// The application context is kept so the task does not hold on to an activity.
		this.context = context.getApplicationContext();
		this.hub = ElbedorHub.getInstance(context);
		this.syncCallback = syncCallback;
	}

	/** The listener's answer to a question of the task. */
	class Answer implements Continueable, Abortable, Retryable
	{
		@Override
		public void doContinue()
		{
			decide(Decision.CONTINUE);
		}

		@Override
		public void doAbort()
		{
			decide(Decision.ABORT);
		}

		@Override
		public void doRetry()
		{
			decide(Decision.RETRY);
		}
	}

	private synchronized void decide(final Decision decision)
	{
		// This wakes ask(), which waits on the same monitor.
		this.decision = decision;
		notifyAll();
	}

	/** Runs the question on the main thread, then waits for the answer. */
	private synchronized Decision ask(final Runnable question) throws InterruptedException
	{
		// Cleared before the question goes out, so an earlier answer is not taken as this one.
		decision = null;
		publishProgress(question);
		// The loop re-checks after every wake-up. wait() releases the lock so decide can set the
		// answer. An interrupt ends the task as ABORTED.
		while (decision == null)
		{
			wait();
		}
		return decision;
	}

	/** Asks on the main thread; whether the answer was to continue. */
	boolean confirm(final Runnable question) throws InterruptedException
	{
		return ask(question) == Decision.CONTINUE;
	}

	/** Runs the callback on the main thread. */
	void tell(final Runnable callback)
	{
		publishProgress(callback);
	}

	@Override
	protected void onProgressUpdate(final Runnable... callbacks)
	{
		// Each publishProgress call carries one Runnable.
		callbacks[0].run();
	}

	/** Syncs the device's changes up, asking onFailed's listener when that fails; false when the user aborted. */
	boolean syncUp(final Runnable onFailed) throws InterruptedException
	{
		// Only uploads are run. The loop repeats while the answer is RETRY.
		while (!sync(true))
		{
			final Decision decision = ask(onFailed);
			if (decision != Decision.RETRY)
			{
				// CONTINUE goes on without the up-sync. ABORT returns false.
				return decision == Decision.CONTINUE;
			}
		}
		return true;
	}

	/** Runs a sync of the hub's local store (only up when uploadOnly) and waits for it; whether it succeeded. */
	boolean sync(final boolean uploadOnly) throws InterruptedException
	{
		if (syncCallback != null)
		{
			// The observer is registered before the request, so it hears this sync from its start.
			hub.registerSyncObserver(context, syncCallback, true);
		}
		final SyncFuture future = new SyncFuture();
		hub.requestSyncForAuthority(context, future, HubContract.getContentAuthority(), getClass().getSimpleName(), uploadOnly);
		try
		{
			return future.get(SYNC_TIMEOUT_MINUTES, TimeUnit.MINUTES);
		}
		catch (TimeoutException e)
		{
			Logger.w("HubTask.sync", "no sync within " + SYNC_TIMEOUT_MINUTES + " minutes");
			return false;
		}
	}

	/** Logs in or signs up with the hub and keeps the account's tokens; false (with error) when the hub refused. */
	boolean authenticate(final boolean signup, final AuthRequestWithCredentials.Credentials credentials, final String username) throws InterruptedException
	{
		final RequestFuture<TokenResponse> future = RequestFuture.newFuture();
		try
		{
			hub.storeTokens(hub.queryAndWait(new AuthRequestWithCredentials(signup, credentials, username, future, future), future));
			return true;
		}
		catch (ExecutionException | TimeoutException e)
		{
			// A refusal's VolleyError is kept as it is. Any other cause, such as a timeout, is
			// wrapped in a new VolleyError.
			error = e.getCause() instanceof VolleyError ? (VolleyError) e.getCause() : new VolleyError(e);
			return false;
		}
	}

	@Override
	protected Outcome doInBackground(final Void... params)
	{
		try
		{
			// An interrupt while waiting for an answer or a sync ends the task as ABORTED.
			return run();
		}
		catch (InterruptedException e)
		{
			return Outcome.ABORTED;
		}
	}

	abstract Outcome run() throws InterruptedException;
}
