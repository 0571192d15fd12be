/*
 * Switch codes that ListenResultReceive matches in broadcast extras.
 */
package com.evtetec.SPP2;

final class ParamBroadCastReceive {
	public static final int versionUpBase = 1;
	public static final int versionUpContentApp =2;
	public static final int DownloadAsset = 3;
}
