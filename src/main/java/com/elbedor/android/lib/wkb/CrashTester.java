package com.elbedor.android.lib.wkb;

/**
 * Crashes the app on purpose, so that test builds can check the crash reports. The app has no
 * native code of its own to crash in, so the native crash is a thrown error too.
 */
public class CrashTester {

	public void crash() {
		throw new RuntimeException("Crash test");
	}

	public void nativeCrash() {
		// An Error, not an exception, so catch (Exception) blocks do not stop it.
		throw new Error("Native crash test");
	}
}
