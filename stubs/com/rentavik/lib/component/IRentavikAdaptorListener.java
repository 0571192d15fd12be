/* Small working replacement for part of the Rentavik ad SDK: what an adaptor tells its view. */
package com.rentavik.lib.component;

public interface IRentavikAdaptorListener {
    void didLoad(String aNetworkName, boolean aIsInterstitial);

    void failedToLoad(String aNetworkName, boolean aIsInterstitial, String aCause);

    void adWasClicked(String aNetworkName, boolean aIsInterstitial);
}
