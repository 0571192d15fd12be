/* Small working replacement for part of the Rentavik ad SDK: a parsed reply of the ad network. */
package com.rentavik.lib.network;

import java.util.Map;

/**
 * A reply of the ad network as nested maps (see ResponseDeserializer).
 */
public class ResponseObject {
    private final Map<String, Object> mMap;

    public ResponseObject(Map<String, Object> aMap) {
        mMap = aMap;
    }

    public Map<String, Object> getMap() {
        return mMap;
    }
}
