/*
 * Downloads a map archive, a wiki archive or both on a background thread, and reports progress for
 * both through one Listener. On the UI thread it then dismisses the dialog. On failure it shows a
 * toast; on success it opens a new non-cancelable "extracting" dialog and starts MapUnzipAsyncTask
 * for the same map. The two flags given to the constructor decide which downloads run.
 */
package com.elbedor.android.lib.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;

public class MapDownloadAsyncTask extends GenericMapAsyncTask {

	private boolean downloadWiki;
	private boolean downloadMap;

	public MapDownloadAsyncTask(ProgressDialog progress, Activity activity, boolean downloadWiki, boolean downloadMap) {
		super(progress, activity);
		this.downloadMap = downloadMap;
		this.downloadWiki = downloadWiki;
	}

	@Override
	protected Result myDoInBackground(AvailableMap... params) {
		Logger.v("MapDownloadAsyncTask.myDoInBackground", "starting");
		AvailableMap map = params[0];
		boolean success = true;
		if (downloadMap) {
			Logger.track("download", "map", map.getName(), map.getId());
		}
		if (downloadWiki) {
			Logger.track("download", "wiki", map.getName(), map.getId());
		}
		Listener listener = new Listener();
		Exception cause = null;
		try {
			// The map is fetched before the wiki. If the map download throws, the wiki download is
			// skipped and the Result carries that exception as its cause.
			if (downloadMap) {
				FileHelper.downloadFile(map.getDownloadUrl(), MapProvider.getInstance().getLocalMapDirectoryPath(),
						map.getZipFileName(), listener);
			}
			if (downloadWiki) {
				// The URL and the stored file use the same name plus WIKI_ZIPFILE_POSTFIX.
				// MapUnzipAsyncTask builds this same name when it looks for the wiki archive.
				FileHelper.downloadFile(MapProvider.DOWNLOADSITE_WIKI + map.getWikiFileName(null)
						+ MapProvider.WIKI_ZIPFILE_POSTFIX, MapProvider.getInstance().getLocalWikiDirectoryPath(),
						map.getWikiFileName(null) + MapProvider.WIKI_ZIPFILE_POSTFIX, listener);
			}
		} catch (ExternalStorageWriteException ex) {
			success = false;
			Logger.e("MapDownloadAsnycTask", ex);
			cause = ex;
		} catch (Exception ex) {
			cause = ex;
			Logger.e("MapDownloadAsnycTask", ex);
			success = false;
		}
		Logger.d("MapDownloadAsyncTask.myDoInBackground", "success");
		return new Result(success, map, cause);
	}

	@Override
	protected void myOnPostExecute(Result res) {
		try {
			progress.dismiss();
		} catch (Throwable e) {
			// If the dialog cannot be dismissed, the Result is marked failed, so no extraction
			// starts. If the cause is still null, the toast falls back to downloading_failed.
			res.success = false;
			Logger.e("myOnPostExecute - exception on dismissing progress dialog", e);

			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendException(e.getMessage(), false);
		}
		if (!res.success) {
			int msg;
			if (res.cause instanceof ExternalStorageWriteException) {
				msg = R.string.external_storage_error;
			} else {
				msg = R.string.downloading_failed;
			}
			Toast.makeText(activity, activity.getString(msg), Toast.LENGTH_SHORT).show();
		} else {
			// The unzip task gets its own dialog because the download dialog was dismissed above.
			ProgressDialog progress = new ProgressDialog(activity);
			progress.setCancelable(false);
			progress.setMessage(activity.getString(R.string.extracting_please_wait));
			progress.show();
			MapUnzipAsyncTask t = new MapUnzipAsyncTask(progress, activity);
			t.execute(res.map);
		}
	}

}
