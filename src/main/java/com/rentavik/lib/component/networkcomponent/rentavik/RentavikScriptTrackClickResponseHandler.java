package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;

import com.rentavik.lib.network.beans.ResponseBean;

/**
 * This subclass of <code>RentavikTrackClickResponseHandler</code> is used to
 * receive url override depending on content source.
 * This class is used in Rentavik script adapters when user clicks to ad.
 *
 */
public class RentavikScriptTrackClickResponseHandler extends 
RentavikTrackClickResponseHandler {

    /** This field holds value of an url which has to be override. */
    private String mUrl;

    /**
     * Constructor.
     * @param aContext the Context
     * @param aResponseData the <code>ResponseBean.ResponseData</code> object.
     * @param aUrl the url which overrides the location url.
     */
    public RentavikScriptTrackClickResponseHandler(Context aContext,
                    ResponseBean.ResponseData aResponseData, String aUrl) {
        super(aContext, aResponseData);
        mTag = "RentavikScriptTrackClickRequestHandler";
        mUrl = aUrl;
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.networkcomponent.rentavik.RentavikTrackClickResponseHandler#getOverridenLocationUrl()
     */
    @Override
    protected String getOverridenLocationUrl() {
        return mUrl;
    }
}
