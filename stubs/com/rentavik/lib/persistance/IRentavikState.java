/* Small working replacement for part of the Rentavik ad SDK: the kept state of one Rentavik view. */
package com.rentavik.lib.persistance;

import com.rentavik.lib.network.beans.ResponseBean;

public interface IRentavikState {
    String getPublisherId();

    void setPublisherId(String pubId);

    String getZoneId();

    void setZoneId(String zoneId);

    int getRefreshInterval();

    void setRefreshInterval(int refreshInterval);

    boolean isPaused();

    void setPaused(boolean value);

    int getServerSideRefreshInterval();

    void setServerSideRefreshInterval(int sInterval);

    ResponseBean getLastResponseBean();

    void setLastResponseBean(ResponseBean lastResponse);

    /** Reads the saved state. */
    void restoreState();

    /** Saves the state if it changed. */
    void saveState();

    void clearState();
}
