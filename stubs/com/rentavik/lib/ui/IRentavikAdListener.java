/* Small working replacement for part of the Rentavik ad SDK: what a RentavikView tells the app. */
package com.rentavik.lib.ui;

public interface IRentavikAdListener {
    void startRequestToServer();

    void finishRequestToServer();

    void attemptingToLoad(String zoneId);

    /**
     * @param cached the ad was precached before it was shown.
     */
    void didLoad(String zoneId, boolean cached);

    void failedToLoad(String zoneId);

    void failedToDisplayAds();

    void didPrecacheAd(String zoneId);

    void adNetworkWasClicked(String networkName);

    void adNetworkPresentFullScreen(String networkName);

    void adNetworkDismissFullScreen(String networkName);

    void requestThrottled(int timeInterval);
}
