/* Small working replacement for part of the Rentavik ad SDK: the network timeouts. */
package com.rentavik.lib.network;

public final class TimeoutManager {
    private static final int CONNECT_TIMEOUT = 10000;

    private TimeoutManager() {/* hide constructor */}

    /**
     * @return timeout in milliseconds for connecting and reading.
     */
    public static int getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }
}
