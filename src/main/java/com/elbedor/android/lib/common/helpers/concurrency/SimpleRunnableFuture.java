package com.elbedor.android.lib.common.helpers.concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A task without a result that can be handed to an executor or a Handler and waited for:
 * subclasses put the work in {@link #doRun()}; get() returns once it has run, and throws an
 * ExecutionException carrying whatever doRun threw.
 */
public abstract class SimpleRunnableFuture implements RunnableFuture<Void> {

	/**
	 * FutureTask runs the callable at most once and keeps anything it throws, checked exceptions
	 * too. get() then rethrows it as an ExecutionException instead of it reaching the running
	 * thread.
	 */
	private final FutureTask<Void> task = new FutureTask<>(() -> {
		doRun();
		return null;
	});

	/** The work; runs at most once. */
	protected abstract void doRun() throws Exception;

	@Override
	public void run() {
		// Running again after completion or cancellation does nothing.
		task.run();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Cancelling before run means doRun never runs, and get() then throws
		// CancellationException.
		return task.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return task.isCancelled();
	}

	@Override
	public boolean isDone() {
		return task.isDone();
	}

	@Override
	public Void get() throws InterruptedException, ExecutionException {
		return task.get();
	}

	@Override
	public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return task.get(timeout, unit);
	}
}
