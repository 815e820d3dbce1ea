/*
 * Static helpers that move bytes between the network, APK assets, zip archives and local storage,
 * plus existence checks, deletion and MD5 checksums. The download, unzip, asset copy, stream copy
 * and checksum methods are static synchronized, so they share the FileHelper class lock and run
 * one at a time across threads. Network fetch, size and checksum failures surface as
 * NotAvailableException, and storage-write failures as ExternalStorageWriteException. downloadFile
 * and the stream copyFile delete the partially written file before their exception leaves the
 * method.
 */
package com.elbedor.android.lib;

import android.content.Context;
import android.net.Uri;

import com.elbedor.android.lib.exceptions.ExternalStorageWriteException;
import com.elbedor.android.lib.exceptions.NotAvailableException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileHelper {

	/**
	 * Chunk size for network reads: the download loop and getUrlContentAsString read at most this
	 * many bytes per call, and the download also buffers its file writes at this size.
	 */
	private static int DOWNLOAD_BUFFER_SIZE = 4096;
    /**
     * Chunk size used by unZip for reading entries and buffering output, and by the stream
     * copyFile for its copy buffer.
     */
    private static int UNZIP_BUFFER_SIZE = 16384;

	/**
	 * Streams the URL body into storeToDir/fileName, replacing any existing file, and reports the
	 * running total after every chunk. The target directory must already exist, since opening the
	 * output file fails otherwise and that is reported as ExternalStorageWriteException.
	 */
	public static synchronized void downloadFile(
			String downloadURL,
			String storeToDir,
			String fileName, 
			FileDownloadProgressListener listener) 
	throws 
	NotAvailableException, ExternalStorageWriteException {

	String localFileName = storeToDir + "/" + fileName;
	File f = new File(localFileName);
	Logger.v("FileHelper.downloadFile", "from:" + downloadURL + ", to:" + localFileName);
	try {
		URL url = new URL(downloadURL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.connect();
		Logger.d("downloadFile", "headers: " + connection.getHeaderFields());
		// Taken from the Content-Length header; it is -1 when the server sends none and is passed
		// to the listener unchanged, so a listener must cope with an unknown total.
		int length = connection.getContentLength();
		BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());

		FileOutputStream fileOutputStream;
		try {
			// A missing directory or a denied path shows up here as FileNotFoundException and is
			// reported as a storage problem rather than a network one.
			fileOutputStream = new FileOutputStream(f, false);
		} catch (FileNotFoundException e) {
			throw new ExternalStorageWriteException(e);
		}
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, DOWNLOAD_BUFFER_SIZE);
		byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
		long total = 0;
		int count;

		while ((count = inputStream.read(data, 0, DOWNLOAD_BUFFER_SIZE)) != -1) {
			try {
				bufferedOutputStream.write(data, 0, count);
			} catch (IOException e) {
				// The stream is closed before rethrowing so the file handle is released before the
				// outer handler deletes the partial file.
				try {
					bufferedOutputStream.close();
				} catch (IOException e1) {
					//intentionally ignored
				}
				throw new ExternalStorageWriteException(e);
			}
			total += count;

			if (listener != null) {
					// total is the running byte count: after chunks of 4096 and 1200 bytes the
					// listener gets 4096 and then 5296, each time with the same length.
					listener.publishProgress((int)total, length);
			}
		}		
		inputStream.close();

		try {
			// Flushing pushes the last buffered chunk to disk, and a failure there also counts as
			// a storage error.
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
		} catch (IOException e) {
			throw new ExternalStorageWriteException(e);
		}
		connection.disconnect();

	} catch (ExternalStorageWriteException e) {
		// This catch comes before the generic one so storage errors keep their type instead of
		// being rewrapped as NotAvailableException.
		deleteFileFailSafe(localFileName);				
		throw e;
	} catch (Exception e) {
		// Everything else, such as a malformed URL, a refused connection or a read error
		// mid-stream, is treated as the source being unavailable.
		deleteFileFailSafe(localFileName);
		throw new NotAvailableException(e);
	} 
}


	/**
	 * Downloads the URI into the given file (overwritten); see
	 * {@link #downloadFile(String, String, String, FileDownloadProgressListener)}.
	 */
	public static void downloadFile(Uri uri, File file, FileDownloadProgressListener listener)
			throws NotAvailableException, ExternalStorageWriteException {
		// Made absolute first so getParent is non-null even for a bare relative name such as
		// "map.zip".
		File target = file.getAbsoluteFile();
		downloadFile(uri.toString(), target.getParent(), target.getName(), listener);
	}

	/**
	 * Reads the whole content of the URL as UTF-8 text; an HTTP status other than 2xx throws
	 * IOException.
	 */
	public static String getUrlContentAsString(URL url) throws IOException {
		Logger.v("FileHelper.getUrlContentAsString", "url:" + url);
		URLConnection connection = url.openConnection();
		try {
			if (connection instanceof HttpURLConnection) {
				// For HTTP this sends the request, and a 404, for example, throws here; non-HTTP
				// URLs such as file: skip the status check.
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status < 200 || status >= 300) {
					throw new IOException("status code was:" + status + " for " + url);
				}
			}
			InputStream in = new BufferedInputStream(connection.getInputStream());
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				// Decoding happens once, after all bytes are collected, so a multi-byte UTF-8
				// character split across two reads is still decoded correctly.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// Runs whether the read succeeded or the status check threw, releasing the connection
			// in both cases.
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

    /**
     * Extracts each entry of the stream under storeToDir, creating parent directories as needed
     * and overwriting existing files. An entry whose resolved path would leave storeToDir is
     * rejected. Any error, including a read error or a rejected entry, is reported as
     * ExternalStorageWriteException, and files already extracted stay in place.
     */
    public static synchronized void unZip(InputStream fis, String storeToDir, boolean normalizeFilename, String debug) throws ExternalStorageWriteException {    	
    	Logger.v("FileHelper.unzip", "to:" + storeToDir);
        try {
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry entry;
                byte data[] = new byte[UNZIP_BUFFER_SIZE];
                File baseDir = new File(storeToDir + "/");

                while ((entry = zis.getNextEntry()) != null) {
                        int count;
                       
                        //Normalizing the file name
                        String fileName = entry.getName();
                        if (normalizeFilename) {
                        	// With normalization only the last path segment goes through
                        	// StringHelper.getWikiFileName and the directory part is kept: for
                        	// "img/x.png" partPath is "img" and partFile is "x.png".
                        	String partPath = fileName.substring(0, fileName.lastIndexOf("/"));
                        	String partFile = fileName.substring(fileName.lastIndexOf("/") + 1);
                                fileName = partPath + "/" + StringHelper.getWikiFileName(partFile, false);
                        }
                        String newFilePath = storeToDir + "/" + fileName;
                        // Rejects entries such as "../x" that would resolve outside storeToDir;
                        // the comparison uses canonical paths, so ".." segments are resolved
                        // before the check.
                        if (!isInsideDir(baseDir, new File(newFilePath))) {
                            throw new IOException("zip entry outside of target dir: " + entry.getName());
                        }
                        File newParent = new File(newFilePath).getParentFile();

                        // Write the files to the disk
                        newParent.mkdirs();
                        // Directory entries produce no file of their own.
                        if (!entry.isDirectory()) {
                            FileOutputStream fos = new FileOutputStream(newFilePath);
                            BufferedOutputStream dest = new BufferedOutputStream(fos, UNZIP_BUFFER_SIZE);

                            // zis.read returns -1 at the end of the current entry, not of the
                            // archive, so this loop copies exactly one entry.
                            while ((count = zis.read(data, 0, UNZIP_BUFFER_SIZE)) != -1) {
                                    dest.write(data, 0, count);
                            }
                            dest.flush();
                            dest.close();
                        }
                        if (debug != null) {
	                    	File dir = new File(newFilePath);
                        }
                }
                // Closing the ZipInputStream also closes the underlying stream the caller passed
                // as fis.
                zis.close();
        } catch (Exception e) {
        	throw new ExternalStorageWriteException(e);
        }
    }
    
    
    /**
     * True when target is baseDir itself or lies beneath it, compared as canonical paths. The
     * separator is appended so a sibling with a shared prefix is refused: with base /data/maps,
     * /data/maps/a/b.png passes, /data/maps passes through the equality test, and /data/mapsX/f
     * fails because it does not start with /data/maps/.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
    }

    /**
     * Opens the file and delegates without name normalization; a missing file is also reported as
     * ExternalStorageWriteException. The nested call takes the class lock again, which Java's
     * reentrant monitors allow.
     */
    public static synchronized void unZip(String fileName, String storeToDir) throws ExternalStorageWriteException {    	
    	try {
			unZip(new FileInputStream(fileName), storeToDir, false, null);
			return;
		} catch (Exception e) {
        	throw new ExternalStorageWriteException(e);
		}
    }

    
    
    /**
     * Copies the asset at fromPath + fileName to to + fileName; both prefixes are joined to the
     * name directly, so each must end with a separator, e.g. "maps/".
     */
    public static synchronized void copyAssetsFile(String fromPath, String fileName, String to, Context myContext) throws IOException {
        //Open the asset as the input stream
        InputStream myInput = myContext.getAssets().open(fromPath + fileName);
        copyFile(myInput, to, fileName);
    }
    
    /**
     * Reads the whole asset and decodes it once with the platform charset.
     */
    public static String getAssetsFileAsString(Context context, String path) throws IOException {
        InputStream is = context.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = is.read(b)) != -1;) {
            out.write(b, 0, n);
        }
        return out.toString();
    }

    /**
     * Same as {@link #getAssetsFileAsString(Context, String)}, with the file's path taken as the
     * path inside the assets.
     */
    public static String getAssetsFileAsString(Context context, File file) throws IOException {
        return getAssetsFileAsString(context, file.getPath());
    }
				
    /**
     * tries to determine the size of a file based on its externally available http URL
     * 
     * @param url the http url of the remote file
     * @throws NotAvailableException if not able to determine filesize
     */
    public static long getSize(String url) throws NotAvailableException {
    	Logger.v("FileHelper.getSize", url);
            HttpClient client = new DefaultHttpClient();
            // A HEAD request returns only the headers, so the size is known without downloading
            // the body.
            HttpHead head = new HttpHead(url);
            try {
                    HttpResponse resp = client.execute(head);
                    if (resp.getStatusLine() == null) {
                    	throw new NotAvailableException("status line was null");
                    }                	
                    Logger.d("FileHelper.getSize", resp.getStatusLine().toString());
                    // Only exactly 200 is accepted; any other code, e.g. 403 or 404, means the
                    // size is unavailable.
                    if (resp.getStatusLine().getStatusCode() != 200) {
                    	throw new NotAvailableException("status code was:" + resp.getStatusLine().getStatusCode());
                    }                	
                    final String CONTENT_LENGTH = "Content-Length";
					Header[] header = resp.getHeaders(CONTENT_LENGTH);
					// Zero or several Content-Length headers both fail, and a non-numeric value
					// makes Long.valueOf throw, which the catch below wraps as well.
					if (Array.getLength(header) != 1) {
                    	throw new NotAvailableException("missing header");
                    } else {
                            long size = Long.valueOf(header[0].getValue());
                            Logger.d("FileHelper.getSize", "size: " + size + " b");
                            return size;
                    }
            } catch (Exception e) {
        		// Any exception from the request or from parsing the header is logged with the URL
        		// and wrapped.
        		Logger.e("FileHelper.getSize", "url:" + url, e);
            	throw new NotAvailableException(e);
            }
    }


	/**
	 * Existence is tested by opening the asset: success means present, and any IOException means
	 * absent.
	 */
	public static boolean assetFileExists(String fileName, Context context) {
		boolean exists = false;
	    try {
	    	context.getAssets().open(fileName);   
	    	 exists = true;
	    	Logger.d("FileHelper.assetFileExists", "file:" + fileName + ", "+ exists);
	    } catch (IOException e) {
	    	Logger.d("FileHelper.assetFileExists", "file:" + fileName + ", "+ exists);
	    	exists = false;
	    }
	    return exists;
	}
	
	/**
	 * A path counts as an existing directory only when listing it yields at least one entry, so an
	 * empty or unknown path gives false.
	 */
	public static boolean assetDirExists(String path, Context context) {
		boolean exists = false;
	    try {
	    	String[] arr = context.getAssets().list(path);   
	    	Logger.log("FileHelper.assetDirExists", "path:" + path + ", list.length:" + arr.length);
	    	if (arr.length > 0) {
	    		exists = true;
	    	} else {
	    		exists = false;
	    	}
	    } catch (IOException e) {
	    	exists = false;
	    }
	    return exists;
	}
	
	/**
	 * File.exists is also true for plain files, so this does not tell a file from a directory.
	 */
	public static boolean directoryExists(String path) {
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Writes the stream to storeToDir + fileName, creating storeToDir first if needed; storeToDir
	 * must end with a separator because the name is appended directly. The input stream is closed
	 * after a successful copy, and on an IOException the partial target is deleted and the
	 * exception rethrown.
	 */
	public static synchronized void copyFile(InputStream in, String storeToDir, String fileName) throws IOException {
        try {
	        File out = new File(storeToDir);
	    	if (!out.exists()) {
	    		boolean ok = out.mkdirs();
	    		if (!ok) {
	    			throw new IOException("failed to mkdir file:" + out.toString());
	    		}
	    	}

	        OutputStream myOutput = new FileOutputStream(storeToDir + fileName);
	        byte[] buffer = new byte[UNZIP_BUFFER_SIZE];
	        int length;
	        while ((length = in.read(buffer)) != -1) {
	          myOutput.write(buffer, 0, length);
	        }
	
	        myOutput.flush();
	        myOutput.close();
	        in.close();
	
        } catch (IOException e) {
    		deleteFileFailSafe(storeToDir + fileName);
        	throw e;
        }
	}

	/**
	 * FileUtils.deleteQuietly does not throw and also removes a directory with its contents, so it
	 * can be called on a path that may not exist.
	 */
	public static void deleteFileFailSafe(String file) {
		FileUtils.deleteQuietly(new File(file));
	}

	/**
	 * Delegates to commons-io FileUtils.copyFile, which overwrites an existing destination.
	 */
	public static void copyFile(String from, String to) throws IOException {
		FileUtils.copyFile(new File(from), new File(to));
	}

	
		/**
		 * Returns the 16-byte MD5 digest of the file contents, read in 4096-byte chunks. Open,
		 * read and algorithm failures are all reported as NotAvailableException carrying the
		 * original exception's text.
		 */
		@SuppressWarnings("resource")
		public static synchronized byte[] createChecksum(String filename) throws NotAvailableException {
		    InputStream fis =  null;

		    try {
		        fis = new FileInputStream(filename);

		        byte[] buffer = new byte[4096];
		        MessageDigest complete = MessageDigest.getInstance("MD5");
		        int numRead;

		        do {
		            numRead = fis.read(buffer);
		            // The last read returns -1, which must not reach update; the guard keeps it
		            // out while the post-tested loop condition ends the loop.
		            if (numRead > 0) {
		                complete.update(buffer, 0, numRead);
		            }
		        } while (numRead != -1);

		        fis.close();
		        return complete.digest();
		    } catch (FileNotFoundException e) {
		    	throw new NotAvailableException("createChecksum: could not open or read file: " + filename + ". exception: " + e.toString());
			} catch (NoSuchAlgorithmException e) {
		    	throw new NotAvailableException("createChecksum throws exception NoSuchAlgorithmException : " + e.toString());
			} catch (IOException e) {
		    	throw new NotAvailableException("createChecksum throws exception IOException : " + e.toString());
			} finally {
				// Covers the paths where an exception skipped the close inside the try; closing a
				// FileInputStream twice is harmless.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						//intentionally ignored
					}
				}
			}
		}

	/**
	 * Deletes only the direct children: File.delete returns false for a non-empty subdirectory,
	 * which is then kept, and a path that is not a directory is ignored.
	 */
	public static void deleteAllFilesInDir(String directory) {
		Logger.d("FileHelper.deleteAllFilesInDir", directory);
		File dir = new File(directory);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
			    new File(directory, children[i]).delete();
            }
		}
	}



	public static boolean exists(String path) {
		File file = new File(path);
		return file.exists();
	}



	/**
	 * A failure, e.g. a missing file or a non-empty directory, is only logged, never thrown.
	 */
	public static void delete(String filepath) {
		Logger.d("FileHelper.delete", filepath);
		File f = new File(filepath);
		boolean ok = f.delete();
		if (!ok) {
			Logger.e("FileHelper.delete", "failed to delete file:" + filepath);
		}
	}


	/**
	 * Removes the directory and everything in it; an IOException is logged and swallowed, so
	 * callers cannot tell whether anything remains.
	 */
	public static void deleteRecursive(String directory) {
		Logger.d("FileHelper.deleteRecursive", directory);
		File f = new File(directory);
		try {
			FileUtils.deleteDirectory(f);
		} catch (IOException e) {
			Logger.e("FileHelper.deleteRecursive", e);
		}
	}



}
