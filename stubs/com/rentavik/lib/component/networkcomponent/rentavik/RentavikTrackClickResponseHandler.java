/* Small working replacement for part of the Rentavik ad SDK: opens the link of a clicked ad once the click is tracked. */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

/**
 * Opens the link of the ad: the overriding url if there is one, else the
 * "location" of the tracking reply, else the url of the ad.
 */
public class RentavikTrackClickResponseHandler implements ITrackClickResponseHandler {
    private static final LoggerExt LOG = LoggerExt.getInstance();

    protected String mTag = "RentavikTrackClickResponseHandler";
    private final Context mContext;
    private final ResponseBean.ResponseData mResponseData;

    public RentavikTrackClickResponseHandler(Context aContext, ResponseBean.ResponseData aResponseData) {
        mContext = aContext;
        mResponseData = aResponseData;
    }

    /**
     * @return the url to open instead of the location of the reply, or null.
     */
    protected String getOverridenLocationUrl() {
        return null;
    }

    @Override
    public void handleResponse(String aResponse) {
        String location = getOverridenLocationUrl();
        if (location == null && aResponse != null) {
            try {
                location = (String) Utils.fromJson(aResponse).getMap().get("location");
            } catch (RuntimeException e) {
                LOG.logError(mTag, "Bad tracking reply: {0}", aResponse);
            }
        }
        if (location == null) {
            location = mResponseData.getUrl();
        }
        if (location == null) {
            LOG.logError(mTag, "The clicked ad has no link.");
            return;
        }
        LOG.logInfo(mTag, "Opening {0}", location);
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
