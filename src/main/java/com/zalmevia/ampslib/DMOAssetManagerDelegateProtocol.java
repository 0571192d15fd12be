/*
 * Callbacks reporting whether the server's asset list finished loading or failed with an
 * exception.
 */
package com.zalmevia.ampslib;

public interface DMOAssetManagerDelegateProtocol {
	
	// asset list callbacks
	public void assetManagerServerListDidFinishLoading();
	public void assetManagerServerListDidFailWithError(Exception err);
	
}
