/* Small working replacement for part of the Rentavik ad SDK: one cookie of the ad network. */
package com.rentavik.lib.network.beans.cookie;

public class CookieHolder {
    final String name;
    final String value;
    /** Expiry time, milliseconds since the epoch. */
    final long expires;

    public CookieHolder(String aName, String aValue, long aExpires) {
        name = aName;
        value = aValue;
        expires = aExpires;
    }
}
