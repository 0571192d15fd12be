package com.zalmevia.ampslib;

public interface DMOAssetDownloaderDelegateProtocol {
	
	// asset download callbacks, userInfo is the asset name
	public void onAssetDownloadStarted(String userInfo);
	public void onAssetDownloadComplete(String userInfo);
	public void onAssetDownloadFailed(String userInfo, Exception err);
	public void onAssetDownloadCancelled(String userInfo);
	public void onAssetDownloadAllFinished();
	
	// bytes read since the last update
	public void onAssetDownloadProgressUpdate(String userInfo, float bytesRead);
	// percentage of all queued assets downloaded
	public void onAssetDownloadTotalProgressUpdate(float percentage);
	
}
