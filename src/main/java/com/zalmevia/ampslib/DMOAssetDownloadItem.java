/*
 * Mutable description of one download job: the source URL, a destination path, archive and
 * directory flags, an optional expected-size check and a free-form userInfo string. The shorter
 * constructor turns the size check off and sets the size to 0; the longer one sets both
 * explicitly.
 */
package com.zalmevia.ampslib;

public class DMOAssetDownloadItem {
	
	private String source;
	private String destination;
	private boolean isArchive;
	private boolean isDirectory;
	/**
	 * Together with fileSize, this is the only state the shorter constructor does not take as an
	 * argument.
	 */
	private boolean checkFileSize;
	private long fileSize;
	private String userInfo;
	
	public DMOAssetDownloadItem(String url, String path, boolean archive, boolean directory, String userInfo) {
		this.source = url;
		this.destination = path;
		this.isArchive = archive;
		this.isDirectory = directory;
		this.userInfo = userInfo;
		this.fileSize = 0;
		this.checkFileSize = false;
	}

	public DMOAssetDownloadItem(String url, String path, boolean archive, boolean directory,
							    boolean checkFileSize, long fileSize, String userInfo) {
		this.source = url;
		this.destination = path;
		this.isArchive = archive;
		this.isDirectory = directory;
		this.checkFileSize = checkFileSize;
		this.fileSize = fileSize;
		this.userInfo = userInfo;
	}
	
	/**
	 * The output starts with "DMOAsset [", the same prefix as DMOAsset.description, and then lists
	 * every field.
	 */
	public String description() {
		return "DMOAsset ["
		+ "source=" + source
		+ ", destination=" + destination
		+ ", isArc=" + isArchive
		+ ", isDir=" + isDirectory
		+ ", checkFileSize=" + checkFileSize
		+ ", fileSize=" + fileSize
		+ ", userInfo=" + userInfo
		+ "]";
	}
	
	public String getSource() {
		return this.source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}
	
	public String getDestination() {
		return this.destination;
	}
	
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	public boolean isArchive() {
		return this.isArchive;
	}
	
	public void setArchive(boolean isArchive) {
		this.isArchive = isArchive;
	}
	
	public boolean isDirectory() {
		return this.isDirectory;
	}
	
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public boolean isCheckFileSize() {
		return checkFileSize;
	}

	public void setCheckFileSize(boolean checkFileSize) {
		this.checkFileSize = checkFileSize;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getUserInfo() {
		return this.userInfo;
	}
	
	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}
}
