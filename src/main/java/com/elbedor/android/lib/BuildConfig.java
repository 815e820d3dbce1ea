package com.elbedor.android.lib;

/**
 * Build constants of the library part, taken from the app's generated BuildConfig.
 */
public final class BuildConfig {
	public static final String BUILD_TYPE = com.elbedor.android.citymaps2go.BuildConfig.BUILD_TYPE;

	private BuildConfig() {
	}
}
