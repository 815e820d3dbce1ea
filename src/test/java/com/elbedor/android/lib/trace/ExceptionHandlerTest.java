/*
 * Checks that ExceptionHandler.register installs a default handler. That handler writes the crash
 * into the traces folder under the app's files directory and then passes the same throwable to the
 * handler that was default before. The test's own recording handler plays that earlier handler and
 * is swapped back out afterwards.
 */
package com.elbedor.android.lib.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbedor.android.lib.CityMaps2GoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** A crash leaves its stack trace in the app's traces folder and still ends as before. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Test
	public void crashIsWrittenAndHandedOn() throws Exception {
		// The current default handler is saved and restored in finally, so later tests run with
		// the usual handler.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> previous = new AtomicReference<>();
		// This recording handler is the earlier handler that register is expected to chain to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> previous.set(ex));
		try {
			ExceptionHandler.register(CityMaps2GoApplication.get());
			RuntimeException crash = new RuntimeException("tile cache broken");
			// The handler now in place is called directly on the current thread, so nothing is
			// thrown and the test keeps running.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			File[] traces = new File(CityMaps2GoApplication.get().getFilesDir(), "traces").listFiles();
			// Exactly one trace file must exist, which needs a traces folder that no earlier run
			// left files in. listFiles gives null if the folder is missing.
			assertEquals(1, traces.length);
			assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("tile cache broken"));
			// The same exception object, not a copy, must reach the earlier handler.
			assertEquals(crash, previous.get());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
