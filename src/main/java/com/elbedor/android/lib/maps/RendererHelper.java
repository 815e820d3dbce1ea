/*
 * Copies the bundled renderer.zip asset into the app's private "rendererassets" directory, at most
 * once per asset version. The version is tracked in the default shared preferences. It returns
 * that directory's path with a trailing slash.
 */
package com.elbedor.android.lib.maps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;

import java.io.File;
import java.io.InputStream;

public class RendererHelper {

	private static final String PREF_RENDERER_ASSETS_VERSION = "rendererassetsversion";

	public static String setupAssets(Context context) throws ExternalStorageWriteException {
		File to = context.getDir("rendererassets", Context.MODE_PRIVATE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		int localV = prefs.getInt(PREF_RENDERER_ASSETS_VERSION, 0);
		Logger.d("setupAssets", "copy assets? localVersion: " + localV + ", apkVersion: 2");
		// The asset version is fixed at 2. A stored 0 on a fresh install triggers extraction and
		// then stores 2; a stored 2 skips extraction.
		if (localV < 2) {
			try {
				Logger.d("RendererHelper.setupAssets", "unzipping");
				InputStream zip = context.getAssets().open("renderer/renderer.zip");
				FileHelper.unZip(zip, to.getPath(), false, null);
				Logger.d("RendererHelper.setupAssets", "success");

				// The version is written only after extraction succeeds, so a failed copy is tried
				// again on the next call.
				prefs.edit().putInt(PREF_RENDERER_ASSETS_VERSION, 2).commit();
			} catch (Exception ex) {
				Logger.e("RendererHelper.setupAssets", ex);

				// Any failure, including a missing asset, reaches the caller as
				// ExternalStorageWriteException.
				throw new ExternalStorageWriteException(ex);
			}
		}
		return to.getPath() + "/";
	}
}
