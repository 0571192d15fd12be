/* Small working replacement for part of the Rentavik ad SDK: the base of the Rentavik network adaptors, and their factory. */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.network.beans.TrackRequest;
import com.rentavik.lib.network.request.SingleHostRequest;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

public abstract class AbstractRentavikAdaptor implements IRentavikAdaptor, IActivityLauncherSource {
    /*package*/ final static LoggerExt LOG = LoggerExt.getInstance();

    protected String mTag;
    protected ResponseBean.ResponseData mResponseData;
    private ResponseBean mFullResponse;
    private final Context mContext;
    private final String mViewId;
    private IRentavikAdaptorListener mAdaptorListener;
    private boolean mIsDestroyed;

    AbstractRentavikAdaptor(Context aContext, String aViewId) {
        mContext = aContext;
        mViewId = aViewId;
    }

    /**
     * Makes the adaptor of the named network and hands it the reply.
     * @throws IllegalArgumentException for an unknown network or a reply the adaptor cannot show.
     */
    public static IRentavikAdaptor createAdaptor(Context aContext, String aViewId, String aNetworkName,
                    Map<String, ?> aParams, IRentavikAdaptorListener aListener)
                                    throws IllegalArgumentException {
        AbstractRentavikAdaptor adaptor;
        if (RentavikScriptAdaptor.NETWORK_NAME.equals(aNetworkName)) {
            adaptor = new RentavikScriptAdaptor(aContext, aViewId);
        } else if ("rentavikVideo".equals(aNetworkName)) {
            adaptor = new RentavikVideoAdaptor(aContext, aViewId);
        } else {
            throw new IllegalArgumentException("Unknown ad network " + aNetworkName);
        }
        adaptor.mAdaptorListener = aListener;
        adaptor.checkParameters(aParams);
        return adaptor;
    }

    /**
     * Takes the reply of the ad network.
     */
    protected void checkParameters(final Map<String, ?> paramsFromServer)
                    throws IllegalArgumentException {
        mFullResponse = new ResponseBean(paramsFromServer);
        mResponseData = mFullResponse.getData();
        Utils.checkNotNull(mResponseData, "The reply has no ad data");
    }

    protected ResponseBean getFullResponse() {
        return mFullResponse;
    }

    protected ResponseBean.ResponseData getResponseData() {
        return mResponseData;
    }

    protected Context getContext() {
        return mContext;
    }

    /*package*/ IRentavikAdaptorListener getAdaptorListener() {
        return mAdaptorListener;
    }

    protected LayoutParamsResolver getLayoutParamsResolver() {
        return new LayoutParamsResolver();
    }

    protected ITrackClickResponseHandler getResponseHandler() {
        return new RentavikTrackClickResponseHandler(mContext, mResponseData);
    }

    @Override
    public void trackClick(String aTrackUrl, final TrackRequest aRequest) {
        final ITrackClickResponseHandler handler = getResponseHandler();
        aRequest.setValidCookies();
        final String body = Utils.toJson(aRequest.getData());
        new SingleHostRequest<Void>(aTrackUrl, mViewId) {
            @Override
            protected String makeRequest() {
                return Utils.request(getUri(), body);
            }

            @Override
            protected void onResult(String aResult) {
                handler.handleResponse(aResult);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void resume() {
    }

    protected boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public void destroy() {
        mIsDestroyed = true;
    }

    /**
     * Gives the layout of a banner inside its Rentavik view.
     */
    protected static final class LayoutParamsResolver {
        public ViewGroup.LayoutParams resolveParameters() {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        }
    }
}
