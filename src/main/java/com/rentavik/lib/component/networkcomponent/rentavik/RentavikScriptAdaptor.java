package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.network.beans.CreativeDataType;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

/*package*/ final class RentavikScriptAdaptor extends AbstractRentavikAdaptor {
    static RentavikScriptAdaptor sScriptAdaptor = null;

    private static final String HTML_WRAPPER =
        "<html><head><style>"                                 +
        "html, body {padding: 0; margin: 0; border: 0; text-align: center; background-color: #000000;}"+
        "</style></head><body>" +
        "?" +
        "</body></html>";

    /*package*/ final static String NETWORK_NAME = "rentavikScript";

    /*package*/ final static LoggerExt LOG = LoggerExt.getInstance();
    /*package*/ final static int ACTION_HANDLE_AD = 0;
    /*package*/ final static int ACTION_HANDLE_INTERSTITIAL = 1;
    /*package*/ final static int ACTION_HANDLE_INTERSTITIAL_PRECACHE = 2;

    /*package*/ String mUrl;
    /*package*/ String mScriptContent;
    /*package*/ String mDataToPost;
    /*package*/ WebView mWebView;
    /*package*/ boolean mIsFullscreen;
    private Integer mInterstitialShowtime;

    //handler for synchronous operations with interface
    private Handler mHandler;

    //this class is responsible for launching activity
    private ActivtyLauncher mActivityLauncher;

    RentavikScriptAdaptor(Context aContext, final String viewId) {
        super(aContext, viewId);
        mTag = "RentavikScriptAdaptor" + viewId;
        mHandler = new Handler() {
            /* (non-Javadoc)
             * @see android.os.Handler#handleMessage(android.os.Message)
             */
            @Override
            public void handleMessage(Message msg) {
                if (isDestroyed()) {
                    return;
                }
                switch (msg.arg1) {
                    case ACTION_HANDLE_AD:
                        if (mUrl == null) {
                            mWebView.loadDataWithBaseURL(null, mScriptContent, "text/html", "utf-8", null);
                        } else {
                            postRequest(mUrl, mDataToPost);
                        }
                        break;
                    case ACTION_HANDLE_INTERSTITIAL:
                        launchActivity();
                        break;
                    case ACTION_HANDLE_INTERSTITIAL_PRECACHE:
                        if (mIsFullscreen) {
                            getAdaptorListener().didLoad(NETWORK_NAME, true);
                        } else {
                            getAdaptorListener().failedToLoad(NETWORK_NAME, true, "");
                        }
                        break;
                    default:
                        break;
                }
            }

            private void postRequest(String url, String data) {
                byte[] postData = null;
                if (null != data) {
                    postData = Utils.getParamsBytes(data);
                }
                if (Build.VERSION.SDK_INT >= 5) {
                    mWebView.postUrl(url, postData);
                } else {
                        mWebView.loadUrl(url + '?' + data);
                }
            }
        };
    }

    @Override
    protected void checkParameters(
                final Map<String, ?> paramsFromServer) 
                                throws IllegalArgumentException {
        super.checkParameters(paramsFromServer);
        ResponseBean.ResponseData rData = getResponseData();
        //check whether this content should be shown as appear in fullscreen.
        setFullscreen(rData);

        mUrl = rData.getUrl();
        mScriptContent = rData.getData();
        mDataToPost = rData.getData();

        // Content loaded from a url is used as is. Inline content without an
        // html tag is wrapped with some default html content which contains
        // default styles.

        if (mUrl == null) {
            
            Utils.checkNotNull(mScriptContent, "Script content is null");

            mScriptContent = removeDefaultMargins(mScriptContent);
        }
        
        configureByDataType();
        
        mInterstitialShowtime = rData.getInterstitialShowtime();
        if (mInterstitialShowtime == null) {
        	mInterstitialShowtime = 1800;
        }
    }

    /**
     * Configures flag if this object is related to
     * interstitial ad.
     * @param aRData the response data of this ad.
     */
    private void setFullscreen(ResponseBean.ResponseData aRData) {
        Integer intervalCode = aRData.getIsInterstital();
        mIsFullscreen = intervalCode != null && intervalCode.intValue() == 1;
        if (!mIsFullscreen) {
            intervalCode = getFullResponse().getOffer();
            mIsFullscreen = intervalCode != null && intervalCode.intValue() == 1;
        }
    }

    @Override
    protected ITrackClickResponseHandler getResponseHandler() {
        return new RentavikScriptTrackClickResponseHandler(getContext(),
                        mResponseData, mUrl);
    }

    /**
     * Some adjustments are depended on data type
     */
    private void configureByDataType() {
        CreativeDataType currentType = Utils.getDataTypeByCode(getResponseData().getDataType());
        if (currentType == CreativeDataType.OfferWall) {
            mIsFullscreen = true;
        }
    }
    
    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IRentavikAdaptor#resume()
     */
    @Override
    public void resume() {
        if (null != mWebView && null != mScriptContent) {
            if (getResponseData().getUrl() == null) {
                mWebView.loadDataWithBaseURL(null, mScriptContent, "text/html", "utf-8", null);
            } else {
                // content of a url is posted again, its data are post parameters
                mWebView.postUrl(getResponseData().getUrl(), Utils.getParamsBytes(mDataToPost));
            }
        }
    }

    /**
     * Removes default padding and margins around content of embedded in scripts html
     * @param aContent plain text of embedded script.
     * @return the same content if it is already contains html tag <html>.
     * Otherwise wrapped with some predefined html code and
     * some styles will be added.
     */
   private static String removeDefaultMargins(String aContent) {
       String result = aContent;
       if (aContent.indexOf("<html") == -1 
                       && aContent.indexOf("<HTML") == -1) {
           //wrap some default html content.
           result = HTML_WRAPPER.replace("?", aContent);
       }
    return result;
}

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IAdaptor#getNewAd()
     */
    @Override
    public View getNewAd() {
        View result = null;
        Message msg = mHandler.obtainMessage();
        if (mIsFullscreen) {
            msg.arg1 = ACTION_HANDLE_INTERSTITIAL;
            mHandler.sendMessageDelayed(msg, 100);
        } else  {
            mWebView = createComponent();
            result = mWebView;
            msg.arg1 = ACTION_HANDLE_AD;
            mHandler.sendMessageDelayed(msg, 100);
        }
        return result;
    }

    /**
     * Starts activity to show interstitial ad.
     */
    /*package*/ void launchActivity() {
        if (mActivityLauncher == null) {
            mActivityLauncher = new ActivtyLauncher(this, getContext())
                            .setNetworkName(NETWORK_NAME)
                            .setTag(mTag);
        }
        mActivityLauncher.launchActivity();
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IAdaptor#precacheAd()
     */
    @Override
    public View precacheAd() {
        return getNewAd();
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IRentavik#precacheInterstitialAd()
     */
    @Override
    public void precacheInterstitialAd() {
        Message msg = mHandler.obtainMessage();
        msg.arg1 = ACTION_HANDLE_INTERSTITIAL_PRECACHE;
        mHandler.sendMessageDelayed(msg, 100);
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.IRentavik#showPrecachedInterstitialAd()
     */
    @Override
    public void showPrecachedInterstitialAd() {
        launchActivity();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = null;
        mHandler = null;
        mActivityLauncher = null;
    }

    @Override
    public IRentavikAdaptor.RentavikAdType getAdType() {
        return mIsFullscreen ? IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE
                : IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE;
    }

    @Override
    public String getNetworkName() {
        return NETWORK_NAME;
    }

    @Override
    public boolean supports(String aAction) {
        return true;
    }

    /**
     * Creates a view that can be shown to a user as ad content.
     * @return new WebView object, the content in associated with parameter
     * <i>mWebView</i>.
     */
    private WebView createComponent() {
        WebView webView = new WebView(getContext());

        webView.setClickable(true);
        webView.setHorizontalScrollbarOverlay(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new WebClient());
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);

        ViewGroup.LayoutParams params = 
                        getLayoutParamsResolver().resolveParameters();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        webView.setLayoutParams(params);

        return webView;
    }
    
    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#getIntent()
     */
    @Override
    public Intent getIntent() {
        Intent intent = new Intent(getContext().getApplicationContext(), 
                        RentavikFullscreenActivity.class);
        intent.putExtra("imlementationIdKey", 
                        ScriptFullscreen.IMPLEMENTATION_ID);
        intent.putExtra("content", mScriptContent);
        intent.putExtra("url", mUrl);
        intent.putExtra("dataToPost", mDataToPost);
        intent.putExtra("interstitialShowtime", 
        		mInterstitialShowtime);
        mScriptContent = null;
        return intent;
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#isAllowedToLaunch()
     */
    @Override
    public boolean isAllowedToLaunch() {
        return !ScriptFullscreen.sIsShowing;
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#onActivityNotFound(java.lang.String)
     */
    @Override
    public void onActivityNotFound(final String aClassName) {
        ScriptFullscreen.sIsShowing = false;
        sScriptAdaptor = null;
    }

    /* (non-Javadoc)
     * @see com.rentavik.lib.component.activitylauncher.IActivityLauncherSource#beforeLaunch()
     */
    @Override
    public void beforeLaunch() {
        sScriptAdaptor = this;
        ScriptFullscreen.sIsShowing = true;
    }

    /**
     * A client class for WebView to catch the action of clicking the ad.
     *
     */
    private class WebClient extends WebViewClient {
        /**
         * This field helps to identify if it is reasonable to count the event
         * of clicking to the ad. There is relation that it is one click with
         * exactly one page loaded. In this context the main resource of the
         * requested page is the source for redirection. So we count the clicks
         * by counting page loads.
         */
        private boolean mShouldHandleClick;

        /** Set when the page failed to load: its finish is then no load and arms no click. */
        private boolean mLoadFailed;

       @Override
        public void onLoadResource(WebView aWebView, String aUrl) {
            super.onLoadResource(aWebView, aUrl);
            LOG.logDebug(mTag, "onLoadResource: {0}", aUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LOG.logDebug(mTag, "onPageStarted: {0}", url);
            mLoadFailed = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView aWebView,
                        String aUrl) {
            if (mShouldHandleClick) {
                mShouldHandleClick = false;
                mUrl = aUrl;
                getAdaptorListener().adWasClicked(NETWORK_NAME, false);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            if (!mLoadFailed) {
                mShouldHandleClick = true;
                getAdaptorListener().didLoad(NETWORK_NAME, false);
            }
        }

        @Override
        public void onReceivedError(WebView aWebView, int aErrorCode,
                        String aDescription, String aFailingUrl) {
            StringBuilder builder = new StringBuilder();
            builder.append("Failed to load ")
                   .append(aFailingUrl)
                   .append(" because of ")
                   .append(aDescription);
            String stringOfError = builder.toString();
            LOG.logError(mTag, stringOfError);
            mLoadFailed = true;
            getAdaptorListener().failedToLoad(NETWORK_NAME, false, stringOfError);
        }
    }
}
