/* Small working replacement for part of the Rentavik ad SDK: keeps the cookies the ad network sets. */
package com.rentavik.lib.network.beans.cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CookieManager {
    private static final Map<String, CookieHolder> COOKIES = new LinkedHashMap<String, CookieHolder>();

    private CookieManager() {/* hide constructor */}

    /**
     * Keeps the cookies of a reply; a cookie replaces the one with its name.
     */
    public static synchronized void addCookies(CookieHolder[] aCookies) {
        if (aCookies != null) {
            for (CookieHolder cookie : aCookies) {
                COOKIES.put(cookie.name, cookie);
            }
        }
    }

    /**
     * @return the cookies that have not expired; expired ones are dropped.
     */
    public static synchronized CookieHolder[] getValidCookies() {
        long now = System.currentTimeMillis();
        List<CookieHolder> result = new ArrayList<CookieHolder>();
        for (Iterator<CookieHolder> it = COOKIES.values().iterator(); it.hasNext();) {
            CookieHolder cookie = it.next();
            if (cookie.expires > now) {
                result.add(cookie);
            } else {
                it.remove();
            }
        }
        return result.toArray(new CookieHolder[result.size()]);
    }
}
