/* Small working replacement for part of the Rentavik ad SDK: an adaptor that shows the ads of one ad network. */
package com.rentavik.lib.component;

import android.view.View;

import com.rentavik.lib.network.beans.TrackRequest;

public interface IRentavikAdaptor {
    enum RentavikAdType {
        BANNER_AD_TYPE, INTERSTITIAL_AD_TYPE
    }

    /**
     * Actions the view asks an adaptor about with {@link IRentavikAdaptor#supports(String)}.
     */
    enum AdaptorAction {
        /** The interstitial can be precached now. */
        PRECACHE_INTERSTITIAL("precacheInterstitial");

        private final String mCode;

        AdaptorAction(String aCode) {
            mCode = aCode;
        }

        public String getCode() {
            return mCode;
        }
    }

    /**
     * Shows the ad.
     * @return the view of a banner, null for an interstitial.
     */
    View getNewAd();

    /**
     * Loads a banner without showing it.
     */
    View precacheAd();

    void precacheInterstitialAd();

    void showPrecachedInterstitialAd();

    /** Shows the ad again after the view was shown again. */
    void resume();

    void destroy();

    RentavikAdType getAdType();

    String getNetworkName();

    boolean supports(String aAction);

    /**
     * Sends a click on the ad to the tracking address and handles the reply.
     */
    void trackClick(String aTrackUrl, TrackRequest aRequest);
}
