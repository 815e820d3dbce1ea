/*
 * Shared base for the map background tasks. doInBackground delegates to myDoInBackground and turns
 * an ExternalStorageWriteException into a failed Result, and onPostExecute passes that Result to
 * myOnPostExecute on the UI thread. Subclasses override these two hooks and update the shared
 * ProgressDialog through the inner Listener, whose calls arrive in onProgressUpdate. Subclasses
 * can call unzipMap from the background to extract a map archive.
 */
package com.elbedor.android.lib.maps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elbedor.android.lib.FileDownloadProgressListener;
import com.elbedor.android.lib.FileHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.exceptions.NotAvailableException;

import java.io.File;
import java.io.FileInputStream;

public class GenericMapAsyncTask extends AsyncTask<AvailableMap, Integer, GenericMapAsyncTask.Result> {
	public static final String EXTENSION_ZIP = ".ZIP";
	protected ProgressDialog progress;
	protected Activity activity;

	public GenericMapAsyncTask(ProgressDialog progress, Activity activity) {
		super();
		this.progress = progress;
		this.activity = activity;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Values arrive as {read, length} from Listener. The maximum is set before the progress so
		// the new value is not clamped to an older maximum.
		progress.setMax(values[1]);
		progress.setProgress(values[0]);
	}

	@Override
	protected Result doInBackground(AvailableMap... params) {
		Logger.v("GenericMapAsyncTask.doInBackground");
		try {
			return myDoInBackground(params);
		} catch (ExternalStorageWriteException e) {
			Logger.e("GenericMapAsyncTask.doInBackground", e);
			// The map is null in this failure Result, so post-execute code must not read it.
			return new Result(false, null, e);
		}
	}

	protected Result myDoInBackground(AvailableMap... params) throws ExternalStorageWriteException {
		return null;

	}

	protected void myOnPostExecute(Result rest) {
	}

	@Override
	protected void onPostExecute(Result res) {
		Logger.d("GenericMapAsyncTask.onPostExecute");
		myOnPostExecute(res);
	}

	
	/**
	 * Any exception after the directory lookup, including a missing archive, is rethrown wrapped
	 * in ExternalStorageWriteException.
	 */
	public void unzipMap(AvailableMap map) throws ExternalStorageWriteException, NotAvailableException {
		String storeToDir = MapProvider.getInstance().getLocalMapDirectoryPath();
		try {
			String filename = map.getZipFileName();
			String from = storeToDir + "/" + filename;
			File file = new File(from);
			file.length();
			Logger.d("GenericMapAsyncTask.unzipMap", "from:" + from);
			FileInputStream fin = new FileInputStream(from);
			FileHelper.unZip(fin, storeToDir, false, "zip:" + filename);
		} catch (Exception e) {
			throw new ExternalStorageWriteException(e);
		}
	}

	protected class Listener implements FileDownloadProgressListener {
		int i = 0;

		@Override
		public void publishProgress(int read, int length) {
			// publish only 1:10 updates, keeps the ui from cpu usage
			i++;
			// Publishes on the eleventh call after a reset, because the count must exceed 10. It
			// also publishes whenever read reaches length, so the final chunk always reaches the
			// dialog.
			if (i > 10 || read >= length) {
				GenericMapAsyncTask.this.publishProgress(new Integer[] { read, length });
				i = 0;
			}
		}
	}

	/**
	 * This is an inner class, so a Result needs an enclosing task instance. Its fields are public
	 * and mutable, so post-execute code may still change success.
	 */
	public class Result {
		public boolean success;
		public AvailableMap map;
		public Exception cause;

		public Result(boolean success, AvailableMap map, Exception cause) {
			super();
			this.success = success;
			this.map = map;
			this.cause = cause;
		}
	}
}
