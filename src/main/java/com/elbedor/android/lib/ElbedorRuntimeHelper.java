package com.elbedor.android.lib;

import android.app.Application;

/**
 * Facts about the running app: its process and its name.
 */
public final class ElbedorRuntimeHelper {

	private ElbedorRuntimeHelper() {
	}

	public static String getProcessName() {
		return Application.getProcessName();
	}

	/** The app's main process is named after its package; services may run in others. */
	public static boolean isMainProcess() {
		String name = getProcessName();
		return name == null || name.equals(CityMaps2GoApplication.get().getPackageName());
	}

	public static String getAppName() {
		return CityMaps2GoApplication.get().getAppName();
	}
}
