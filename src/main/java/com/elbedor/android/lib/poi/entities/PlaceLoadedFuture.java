package com.elbedor.android.lib.poi.entities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** The place of an asynchronous load, for a thread that waits for it. */
public class PlaceLoadedFuture implements PlaceFactory.PlaceLoadedListener, Future<Place> {

	private final CountDownLatch done = new CountDownLatch(1);
	private Place place;
	private ExecutionException failure;

	@Override
	public void placeLoaded(Place place) {
		this.place = place;
		done.countDown();
	}

	@Override
	public void placeLoadFailed(ExecutionException e) {
		failure = e;
		done.countDown();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return done.getCount() == 0;
	}

	@Override
	public Place get() throws InterruptedException, ExecutionException {
		done.await();
		return result();
	}

	@Override
	public Place get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!done.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return result();
	}

	private Place result() throws ExecutionException {
		if (failure != null) {
			throw failure;
		}
		return place;
	}
}
