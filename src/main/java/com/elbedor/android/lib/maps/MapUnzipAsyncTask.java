/*
 * Finishes a download after MapDownloadAsyncTask. If the map archive exists, it is extracted, its
 * database gets extra indexes, setup is reported as done and the archive is deleted. If a wiki
 * archive exists, it replaces the localized wiki directory, the map is flagged for normalization
 * and the normalize task is started. The map version is recorded last. On the UI thread the result
 * becomes a toast and, usually, navigation to the map screens.
 */
package com.elbedor.android.lib.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.activities.CityMaps2GoActivity;
import com.elbedor.android.lib.activities.LaunchActivity;
import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;
import com.elbedor.android.util.renderer.MapHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class MapUnzipAsyncTask extends GenericMapAsyncTask {

	public MapUnzipAsyncTask(ProgressDialog progress, Activity activity) {
		super(progress, activity);
	}

	@Override
	protected Result myDoInBackground(AvailableMap... params) {
		AvailableMap map = params[0];
		boolean success;
		Exception cause;
		try {
			success = true;
			cause = null;
			File f = new File(MapProvider.getInstance().getLocalMapDirectoryPath(), map.getZipFileName());
			if (f.exists()) {
				Logger.d("MapUnzipAsyncTask.myDoInBackground", "unzip map");
				// The name is uppercased with Locale.US before the check, so "city.zip" becomes
				// "CITY.ZIP" and matches. Names without ".ZIP" are not extracted but still get the
				// indexes and are deleted.
				if (map.getZipFileName().toUpperCase(Locale.US).contains(EXTENSION_ZIP)) {
					try {
						MapHelper.notifyUpdateStart(map.getId());

						unzipMap(map);
					} finally {
						MapHelper.notifyUpdateDone(map.getId());
					}
				}
				SQLiteDatabase db = null;
				// IF NOT EXISTS makes repeated runs harmless. An SQL failure here is only logged
				// and does not fail the task, and the finally block always returns the database.
				try {
					db = MapProvider.getInstance().getDownloadedMapDb(map, true);
					db.execSQL("CREATE INDEX IF NOT EXISTS ix6 ON MM_OBJECT(LATITUDE)");
					db.execSQL("CREATE INDEX IF NOT EXISTS ix7 ON MM_OBJECT(LONGITUDE)");
					db.execSQL("CREATE INDEX IF NOT EXISTS ix8 ON MM_OBJECT (OBJ_TYPE ASC)");
					db.execSQL("CREATE INDEX IF NOT EXISTS ix9 ON ULM_ADDRESSES (MM_OBJECT_ID ASC)");
				}
				catch(SQLException e) {
					Logger.e("MapUnzipAsyncTask.myDoInBackground", e);
				}
				finally {
					MapProvider.getInstance().returnDownloadedMapDb(db);
				}
				MapProvider.getInstance().onMapSetupSuccess(map);
				f.delete();
			}
			File wikiZip = new File(MapProvider.getInstance().getLocalWikiDirectoryPath() + map.getWikiFileName(null)
					+ MapProvider.WIKI_ZIPFILE_POSTFIX);
			if (wikiZip.exists()) {
				Logger.d("MapUnzipAsyncTask.myDoInBackground", "unzip wiki");
				// Clearing the old localized directory first means the extracted pages replace it
				// rather than mixing with older files.
				MapProvider.getInstance().deleteLocalizedWikiDirectory(map);
				// wiki zip files unzip directly into the wiki directory
				String storeToDir = MapProvider.getInstance().getLocalWikiDirectoryPath();
				try {
					Logger.d("MapUnzipAsyncTask.myDoInBackground", "from:" + wikiZip);

					FileInputStream fin = new FileInputStream(wikiZip);

					FileHelper.unZip(fin, storeToDir, true, null);
				} catch (ExternalStorageWriteException e) {
					Logger.e("MapUnzipAsyncTask.myDoInBackground", e);
					throw e;
				}
				wikiZip.delete();

				// Resetting normalized to 0 lets NormalizeWikiAsnycTask's "normalized = 0" query
				// pick this map up.
				MapProvider.getInstance().setDownloadedMapNormalized(map.getId(), 0);
				// The flag is set before the start call, so a normalize run already in progress
				// calls startNormalizeTask again when it finishes.
				LaunchActivity.rerunNormalizeTaskWhenDone = true;

				LaunchActivity.startNormalizeTask(false);

				MapProvider.getInstance().setPlusCountPreference(
						MapProvider.getInstance().getPlusCountPreference() + 1);
			}
			// This is reached whether or not either archive existed, but an exception above skips
			// it.
			MapProvider.getInstance().setLocalMapsVersion(map.getVersion());
		} catch (Exception ex) {
			Logger.e("MapUnzipAsyncTask", ex);
			success = false;
			cause = ex;
		}
		return new Result(success, map, cause);
	}

	@Override
	protected void myOnPostExecute(Result res) {
		boolean toastAndForward = true;
		try {
			progress.dismiss();
		} catch (IllegalArgumentException e) {
			// the progress dialog is no longer attached to a window;
			// skip toasting and forwarding
			toastAndForward = false;
		}
		// A storage error shows its toast and still goes on to the finished toast and navigation.
		// Any other failure with a cause stops after its toast. A failure with a null cause shows
		// no error toast.
		if (!res.success && toastAndForward) {
			if (res.cause instanceof ExternalStorageWriteException) {
				Toast.makeText(activity, R.string.external_storage_error, Toast.LENGTH_SHORT).show();
			} else if (res.cause != null) {
				// skip forward if extraction breaks
				Toast.makeText(activity, R.string.extracting_failed, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		Logger.d("MapUnzipAsyncTask.onPostExecute", "ready");
		if (toastAndForward) {
			String text = activity.getString(R.string.finished_downloading_map_x, res.map.getName());
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			// In multi-map mode the user goes to the map list; otherwise straight to this map's
			// view.
			if (MapProvider.getInstance().isMultiMapMode()) {
				CityMaps2GoActivity.startMyMapsActivity(activity);
			} else {
				CityMaps2GoActivity.startViewMapActivity(activity, res.map.getId());
			}
		}
	}
}
