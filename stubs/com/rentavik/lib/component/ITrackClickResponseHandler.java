/* Small working replacement for part of the Rentavik ad SDK: handles the reply to a click tracking request. */
package com.rentavik.lib.component;

public interface ITrackClickResponseHandler {
    /**
     * @param aResponse the reply of the ad network, null if the request failed.
     */
    void handleResponse(String aResponse);
}
