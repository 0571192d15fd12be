/* Small working replacement for part of the Rentavik ad SDK: a request that carries the ad network's cookies. */
package com.rentavik.lib.network.beans.cookie;

public interface ICookieRequest {
    /**
     * Puts the cookies that have not expired into the request.
     */
    void setValidCookies();
}
