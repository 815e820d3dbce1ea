/*
 * Turns the sync callbacks into a Future that blocks until onSyncFinished is called and then
 * yields its success flag; cancelling is not supported.
 */
package com.elbedor.android.lib.hub.sync;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** A sync callback to wait on: get() returns whether the sync succeeded. */
public class SyncFuture implements SyncCallback, Future<Boolean>
{
	private boolean finished;
	private boolean success;

	@Override
	public void onSyncStarted()
	{
	}

	@Override
	public synchronized void onSyncFinished(final boolean success)
	{
		this.success = success;
		// Set under the same monitor that get() waits on; notifyAll wakes every waiting caller.
		finished = true;
		notifyAll();
	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning)
	{
		return false;
	}

	@Override
	public boolean isCancelled()
	{
		return false;
	}

	@Override
	public synchronized boolean isDone()
	{
		return finished;
	}

	@Override
	public synchronized Boolean get() throws InterruptedException
	{
		while (!finished)
		{
			wait();
		}
		return success;
	}

	@Override
	public synchronized Boolean get(final long timeout, final TimeUnit unit) throws InterruptedException, TimeoutException
	{
		// Waits against a fixed deadline, so an early wakeup only shortens the next wait: with a
		// 500 ms timeout, a wakeup after 200 ms waits at most 300 ms more.
		final long end = System.currentTimeMillis() + unit.toMillis(timeout);
		while (!finished)
		{
			final long left = end - System.currentTimeMillis();
			if (left <= 0)
			{
				throw new TimeoutException();
			}
			wait(left);
		}
		return success;
	}
}
