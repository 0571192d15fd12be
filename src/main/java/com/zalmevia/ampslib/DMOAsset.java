/*
 * Mutable record for one downloadable asset: identity fields (name, version, quality, type,
 * device, locale, screen size), file name and sizes, flags for archive, compound, downloaded and
 * verified, and a deployment type. An instance is made empty and filled through setters, and
 * description renders it for logging. Only isDownloaded is volatile, so a write to it on one
 * thread is seen by reads on others; the other fields carry no such guarantee.
 */
package com.zalmevia.ampslib;

public class DMOAsset {

	public static final String DMO_Undefined = "Undefined";			// default string value for undefined parameters
	public static final int kFileSizeUnknown = 0;					// file size unknown
	
	public enum DMOAssetDeploymentType {
		AssetTypeEmbedded,
		AssetTypeRequired,
		AssetTypeOptional,
		AssetTypePremium
	}

	private String assetName;
	private String assetVersion;
	private String assetQuality;
	private String userAssetType;
	private String device;
	private String fileName;
	/**
	 * Accessed through get/setFileSizeOnServer; it starts at 0, which equals kFileSizeUnknown.
	 */
	private long sizeOnServer;
	private long fileSizeUncompressed;
	private String locale;
	private String screenSize;
	private boolean isArchive;
	private boolean isCompoundAsset;
	private volatile boolean isDownloaded;
	private boolean isVerified;
	private DMOAssetDeploymentType deploymentType;
	
	public DMOAsset() {
	}
	
	/**
	 * Some labels differ from the field names: locale prints as language, fileName as name and
	 * isCompoundAsset as isDirectory. deploymentType is left out.
	 */
	public String description() {
		return "DMOAsset ["
		+ "asset=" + assetName
		+ ", ver=" + assetVersion
		+ ", quality=" + assetQuality
		+ ", type=" + userAssetType
		+ ", device=" + device
		+ ", name=" + fileName
		+ ", size=" + sizeOnServer
		+ ", sizeUncomp=" + fileSizeUncompressed
		+ ", language=" + locale
		+ ", screenSize=" + screenSize
		+ ", isArchive=" + isArchive
		+ ", isDirectory=" + isCompoundAsset
		+ ", isDownloaded=" + isDownloaded
		+ ", isVerified=" + isVerified
		+ "]";
	}
	
	public String getAssetName() {
		return assetName;
	}
	
	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}
	
	public String getAssetVersion() {
		return assetVersion;
	}
	
	public void setAssetVersion(String assetVersion) {
		this.assetVersion = assetVersion;
	}
	
	public String getAssetQuality() {
		return assetQuality;
	}
	
	/**
	 * The setter name lacks "Asset", but it writes the value that getAssetQuality reads.
	 */
	public void setQuality(String quality) {
		this.assetQuality = quality;
	}
	
	public String getUserAssetType() {
		return this.userAssetType;
	}
	
	public void setUserAssetType(String userAssetType) {
		this.userAssetType = userAssetType;
	}
	
	public String getDevice() {
		return device;
	}
	
	public void setDevice(String device) {
		this.device = device;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public long getFileSizeOnServer() {
		return this.sizeOnServer;
	}
	
	public void setFileSizeOnServer(long fileSizeOnServer) {
		this.sizeOnServer = fileSizeOnServer;
	}
	
	public long getFileSizeUncompressed() {
		return this.fileSizeUncompressed;
	}
	
	public void setFileSizeUncompressed(long fileSizeUncompressed) {
		this.fileSizeUncompressed = fileSizeUncompressed;
	}
	
	public String getLocale() {
		return locale;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	public String getScreenSize() {
		return this.screenSize;
	}
	
	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}
	
	public boolean isArchive() {
		return this.isArchive;
	}
	
	public void setArchive(boolean isArchive) {
		this.isArchive = isArchive;
	}
	
	public boolean isDownloaded() {
		return this.isDownloaded;
	}
	
	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public boolean isVerified() {
		return this.isVerified;
	}
	
	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
	
	/**
	 * The isDirectory argument is stored as the compound-asset flag.
	 */
	public void setCompoundAsset(boolean isDirectory) {
		this.isCompoundAsset = isDirectory;
	}

	public boolean isCompoundAsset() {
		return this.isCompoundAsset;
	}
	
	public void setDeploymentType(DMOAssetDeploymentType deploymentType) {
		this.deploymentType = deploymentType;
	}
	
	public DMOAssetDeploymentType getDeploymentType() {
		return deploymentType;
	}
	
}
