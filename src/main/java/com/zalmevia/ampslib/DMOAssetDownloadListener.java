/*
 * Callbacks for a download, each keyed by its source string: a start that passes the downloader,
 * progress as a percentage plus bytes read, then completion, failure with its exception, or
 * cancellation.
 */
package com.zalmevia.ampslib;

public interface DMOAssetDownloadListener {
	
	// download callbacks
	public void onDownloadStarted(String source, DMOAssetDownloader downloader);  
	public void onDownloadComplete(String source);
	public void onDownloadFailed(String source, Exception err);
	public void onDownloadCancelled(String source);
	public void onDownloadProgressUpdate(String source, float percentage, long bytesRead);
	
}
