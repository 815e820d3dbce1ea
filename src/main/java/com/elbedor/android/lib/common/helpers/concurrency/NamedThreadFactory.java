package com.elbedor.android.lib.common.helpers.concurrency;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads like the default factory, named after a format whose %1$d is a running count
 * from 1 (e.g. "poi-worker-%1$d" gives poi-worker-1, poi-worker-2, ...), so pool threads can be
 * told apart in logs and thread dumps.
 */
public class NamedThreadFactory implements ThreadFactory {

	/**
	 * Group, priority and daemon flag come from the default factory. Only the name is changed.
	 */
	private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
	/**
	 * Starts at 0, so the first thread gets 1. It is atomic because a pool may create threads from
	 * several threads at once.
	 */
	private final AtomicInteger count = new AtomicInteger();
	private final String nameFormat;

	public NamedThreadFactory(String nameFormat) {
		this.nameFormat = nameFormat;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = defaultFactory.newThread(r);
		// The format must take one integer argument. Without %1$d every thread gets the same name.
		thread.setName(String.format(nameFormat, count.incrementAndGet()));
		return thread;
	}
}
