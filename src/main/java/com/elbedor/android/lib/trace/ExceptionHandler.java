package com.elbedor.android.lib.trace;

import android.content.Context;

import com.elbedor.android.lib.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Keeps the stack trace of a crash: an uncaught exception is written to a file in the app's
 * "traces" folder before the previous handler ends the process.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final File folder;
	private final Thread.UncaughtExceptionHandler previous;

	private ExceptionHandler(File folder, Thread.UncaughtExceptionHandler previous) {
		this.folder = folder;
		this.previous = previous;
	}

	/** Installs the handler once per process. */
	public static synchronized void register(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof ExceptionHandler)) {
			File folder = new File(context.getFilesDir(), "traces");
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(folder, current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		folder.mkdirs();
		File file = new File(folder, System.currentTimeMillis() + ".stacktrace");
		try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
			ex.printStackTrace(out);
		} catch (IOException e) {
			Logger.e("ExceptionHandler.uncaughtException", e);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
