/*
 * Downloads one item's source URL to its destination file on a background thread and reports
 * start, progress and then an outcome to the registered listeners. startDownload tells listeners
 * about the start on the caller's thread, then download streams the body to disk, checks the file
 * size when the item asks for it, and unpacks zip archives beside the file. The outcome is
 * complete, failed or cancelled. cancelDownload only sets a flag that the copy loop reads, and
 * both failure and cancellation delete the destination file.
 */
package com.zalmevia.ampslib;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DMOAssetDownloader {
	
	private DMOAssetDownloadItem item;
	private List<DMOAssetDownloadListener> listeners = new ArrayList<DMOAssetDownloadListener>();
	/**
	 * Volatile because cancelDownload writes it from another thread while the download thread
	 * reads it.
	 */
	private volatile boolean cancelled = false;
	
	public DMOAssetDownloader(DMOAssetDownloadItem item) {
		this.item = item;
	}
	
	public DMOAssetDownloadItem getItem() {
		return this.item;
	}
	
	public void addDownloadListener(DMOAssetDownloadListener listener) {
		listeners.add(listener);
	}
	
	// reports the start, then downloads on a thread of its own
	public void startDownload() {
		// These calls run on the caller's thread before the download thread exists; every later
		// callback runs on the download thread.
		for (DMOAssetDownloadListener listener : listeners) {
			listener.onDownloadStarted(item.getUserInfo(), this);
		}
		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}
	
	/**
	 * Takes effect only when the loop next checks the flag, before the next read; a read already
	 * blocked waits for data or the 90 s read timeout.
	 */
	public void cancelDownload() {
		cancelled = true;
	}
	
	private void download() {
		String userInfo = item.getUserInfo();
		File file = new File(item.getDestination());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.getSource()).openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(90000);
			// Any answer other than 200 counts as a failure and goes through the catch below,
			// which deletes the file and reports onDownloadFailed.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("Server answered " + connection.getResponseCode() + " for " + item.getSource());
			}
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = null;
			long bytesRead = 0;
			try {
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				// The flag is checked before each read, so a cancel leaves a partial file that is
				// deleted after the finally block.
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytesRead += n;
					// bytes of this read, and bytes so far
					for (DMOAssetDownloadListener listener : listeners) {
						// Passes the bytes of this read and the running total; for example, reads
						// of 8192 and then 100 bytes report (8192, 8192) and then (100, 8292).
						listener.onDownloadProgressUpdate(userInfo, n, bytesRead);
					}
				}
			} finally {
				if (out != null) {
					out.close();
				}
				in.close();
				connection.disconnect();
			}
			// A cancelled download skips both the size check and unpacking.
			if (!cancelled) {
				// An expected size of 1000 with 990 bytes on disk throws here, so the file is
				// deleted and listeners get onDownloadFailed.
				if (item.isCheckFileSize() && (file.length() != item.getFileSize())) {
					throw new IOException("Downloaded " + file.length() + " bytes instead of " + item.getFileSize() + " for " + item.getSource());
				}
				if (item.isArchive()) {
					unpack(file);
				}
			}
		} catch (Exception e) {
			// Any exception lands here, including one from a listener's progress callback or from
			// unpack; files already unpacked from the archive are not removed.
			file.delete();
			Log.e(DMOConstants.TAG, "Download failed: " + item.description(), e);
			for (DMOAssetDownloadListener listener : listeners) {
				listener.onDownloadFailed(userInfo, e);
			}
			return;
		}
		
		// Reached only when nothing threw; on success the downloaded file, including an unpacked
		// archive, stays on disk.
		if (cancelled) {
			file.delete();
			for (DMOAssetDownloadListener listener : listeners) {
				listener.onDownloadCancelled(userInfo);
			}
			return;
		}
		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Download complete: " + item.description());
		}
		for (DMOAssetDownloadListener listener : listeners) {
			listener.onDownloadComplete(userInfo);
		}
	}
	
	// unpacks a zip archive beside the downloaded file
	private void unpack(File archive) throws IOException {
		File dir = archive.getParentFile();
		// The trailing separator stops a sibling folder such as "dir2" from passing the prefix
		// test meant for "dir".
		String dirPath = dir.getCanonicalPath() + File.separator;
		ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				// An entry whose canonical path leaves the folder, such as "../x", aborts the
				// whole unpack and the download fails.
				if (!target.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("Archive entry outside " + dir + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry can come before its folder's own entry, so its parent folders are
				// created here.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int n;
					// zip.read returns -1 at the end of the current entry, not the whole archive.
					while ((n = zip.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
