/*
 * Receives the bytes transferred so far and the expected total length.
 */
package com.elbedor.android.lib;

public interface FileDownloadProgressListener {

	void publishProgress(int i, int contentLength);

}
