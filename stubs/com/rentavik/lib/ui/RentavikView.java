/* Small working replacement for part of the Rentavik ad SDK: the view that asks the Rentavik ad network for ads and shows them. */
package com.rentavik.lib.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.networkcomponent.rentavik.AbstractRentavikAdaptor;
import com.rentavik.lib.network.ResponseObject;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.network.beans.TrackRequest;
import com.rentavik.lib.network.beans.UserAgentInfo;
import com.rentavik.lib.network.beans.cookie.CookieManager;
import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.network.request.SingleHostRequest;
import com.rentavik.lib.persistance.IRentavikState;
import com.rentavik.lib.persistance.ResponseSaver;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the ad network for an ad of its publisher and zone and shows it with
 * the adaptor that the reply names: a banner inside this view, an
 * interstitial in its own activity. Its settings are kept under its Rentavik
 * view id.
 */
public class RentavikView extends FrameLayout {
    private static final String TAG = "RentavikView";
    private static final LoggerExt LOG = LoggerExt.getInstance();
    /** The address of the ad network. */
    private static final String AD_SERVER = "http://ads.rentavik.example:8082";
    private static final String PRECACHE =
        IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode();

    private String mViewId = "rentavikView";
    private IRentavikState mState;
    private IRentavikAdListener mAdListener;
    private SingleHostRequest<Void> mRequest;
    /** The ad shown last, and the ad precached for a later request. */
    private AdaptorListener mShown;
    private AdaptorListener mPrecached;
    private View mPrecachedView;
    private long mPrecachedAt;

    public RentavikView(Context context) {
        super(context);
        RequestManager.init(context);
        mState = ResponseSaver.newState(context, mViewId);
    }

    /**
     * Takes the state saved under the id; settings given before win over it.
     */
    public void setRentavikViewId(String aViewId) {
        IRentavikState before = mState;
        mViewId = aViewId;
        mState = ResponseSaver.newState(getContext(), aViewId);
        mState.restoreState();
        if (before.getPublisherId() != null) {
            mState.setPublisherId(before.getPublisherId());
        }
        if (before.getZoneId() != null) {
            mState.setZoneId(before.getZoneId());
        }
        if (before.getRefreshInterval() != 0) {
            mState.setRefreshInterval(before.getRefreshInterval());
        }
    }

    public void setRentavikAdListener(IRentavikAdListener aListener) {
        mAdListener = aListener;
    }

    public void setPublisherId(String aPublisherId) {
        mState.setPublisherId(aPublisherId);
    }

    public void setZoneId(String aZoneId) {
        mState.setZoneId(aZoneId);
    }

    /**
     * @param aMinutes how long a precached ad may still be shown; 0 for ever.
     */
    public void setDefaultSessionLife(int aMinutes) {
        mState.setRefreshInterval(aMinutes);
    }

    public void setPaused(boolean aPaused) {
        mState.setPaused(aPaused);
    }

    /**
     * The view is on screen again: the shown ad goes on unless the view is paused.
     */
    public void onShowActivity() {
        if (!mState.isPaused() && mShown != null) {
            mShown.mAdaptor.resume();
        }
    }

    /**
     * The view left the screen: its state is saved.
     */
    public void onHideActivity() {
        mState.saveState();
    }

    public void destroy() {
        if (mRequest != null) {
            mRequest.abort();
        }
        for (AdaptorListener ad : new AdaptorListener[] {mShown, mPrecached}) {
            if (ad != null) {
                ad.mAdaptor.destroy();
            }
        }
        mShown = null;
        mPrecached = null;
        mPrecachedView = null;
        removeAllViews();
        mState.saveState();
    }

    /**
     * Shows an ad of the zone: the precached one if it is still good, else a new one.
     */
    public void sendRequestForAd() {
        AdaptorListener precached = mPrecached;
        int life = mState.getRefreshInterval();
        if (precached != null && precached.mZoneId.equals(mState.getZoneId())
                        && (life <= 0 || SystemClock.elapsedRealtime() - mPrecachedAt < life * 60000L)) {
            mPrecached = null;
            showAd(precached, true, mPrecachedView);
        } else {
            requestAd(false);
        }
    }

    /**
     * Gets an ad of the zone ready without showing it.
     */
    public void precacheAd() {
        requestAd(true);
    }

    private void requestAd(final boolean aPrecache) {
        final String zoneId = mState.getZoneId();
        String publisherId = mState.getPublisherId();
        if (publisherId == null || zoneId == null) {
            LOG.logError(TAG, "Rentavik view ''{0}'' has no publisher or zone.", mViewId);
            failedToLoad(zoneId);
            return;
        }
        if (mRequest != null) {
            mRequest.abort();
        }
        if (mAdListener != null) {
            mAdListener.startRequestToServer();
            mAdListener.attemptingToLoad(zoneId);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("publisher", publisherId);
        params.put("zone", zoneId);
        final String body = Utils.toJson(params);
        mRequest = new SingleHostRequest<Void>(AD_SERVER + "/ad", mViewId) {
            @Override
            protected String makeRequest() {
                return Utils.request(getUri(), body);
            }

            @Override
            protected void onResult(String aResult) {
                mRequest = null;
                if (mAdListener != null) {
                    mAdListener.finishRequestToServer();
                }
                onReply(zoneId, aResult, aPrecache);
            }
        };
        mRequest.execute(new Void[0]);
    }

    private void onReply(String aZoneId, String aReply, boolean aPrecache) {
        AdaptorListener ad = new AdaptorListener(aZoneId, aPrecache);
        try {
            Utils.checkNotNull(aReply, "No reply from the ad network");
            ResponseObject reply = Utils.fromJson(aReply);
            ResponseBean bean = new ResponseBean(reply.getMap());
            CookieManager.addCookies(bean.getCookie());
            mState.setLastResponseBean(bean);
            ad.mAdaptor = AbstractRentavikAdaptor.createAdaptor(getContext(), mViewId,
                            bean.getNetwork(), reply.getMap(), ad);
        } catch (RuntimeException e) {
            LOG.logError(TAG, "No ad for zone {0}: {1}", aZoneId, e.toString());
            failedToLoad(aZoneId);
            return;
        }
        if (ad.mAdaptor.getAdType() != IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE) {
            prepareInterstitial(ad, false);
        } else if (aPrecache) {
            keepPrecached(ad, ad.mAdaptor.precacheAd());
        } else {
            showAd(ad, false, null);
        }
    }

    /**
     * Shows or precaches an interstitial once the adaptor has it ready.
     */
    private void prepareInterstitial(final AdaptorListener aAd, boolean aWaited) {
        if (!aWaited && !aAd.mAdaptor.supports(PRECACHE)) {
            // a video is being downloaded into the cache: go on once the
            // requests queued before this one are done
            mRequest = new SingleHostRequest<Void>(null, mViewId) {
                @Override
                protected String makeRequest() {
                    return null;
                }

                @Override
                protected void onResult(String aResult) {
                    mRequest = null;
                    prepareInterstitial(aAd, true);
                }
            };
            mRequest.execute(new Void[0]);
        } else if (!aAd.mPrecache) {
            showAd(aAd, false, null);
        } else if (aAd.mAdaptor.supports(PRECACHE)) {
            keepPrecached(aAd, null);
            aAd.mAdaptor.precacheInterstitialAd();
        } else {
            aAd.mAdaptor.destroy();
            failedToLoad(aAd.mZoneId);
        }
    }

    private void keepPrecached(AdaptorListener aAd, View aView) {
        if (mPrecached != null) {
            mPrecached.mAdaptor.destroy();
        }
        mPrecached = aAd;
        mPrecachedView = aView;
        mPrecachedAt = SystemClock.elapsedRealtime();
    }

    private void showAd(AdaptorListener aAd, boolean aFromCache, View aPrecachedView) {
        IRentavikAdaptor adaptor = aAd.mAdaptor;
        boolean isBanner = adaptor.getAdType() == IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE;
        if (mShown != null) {
            mShown.mAdaptor.destroy();
        }
        mShown = aAd;
        aAd.mPrecache = false;
        aAd.mFromCache = aFromCache;
        if (isBanner) {
            removeAllViews();
            addView(aFromCache ? aPrecachedView : adaptor.getNewAd());
            if (aFromCache && aAd.mLoaded && mAdListener != null) {
                mAdListener.didLoad(aAd.mZoneId, true);
            }
        } else {
            aAd.mLoaded = false;
            if (mAdListener != null) {
                mAdListener.adNetworkPresentFullScreen(adaptor.getNetworkName());
            }
            if (aFromCache) {
                adaptor.showPrecachedInterstitialAd();
            } else {
                adaptor.getNewAd();
            }
        }
    }

    private void failedToLoad(String aZoneId) {
        if (mAdListener != null) {
            mAdListener.failedToLoad(aZoneId);
        }
    }

    /**
     * Hears one ad's adaptor and tells the app.
     */
    private class AdaptorListener implements IRentavikAdaptorListener {
        private final String mZoneId;
        private IRentavikAdaptor mAdaptor;
        /** Loads go to didPrecacheAd until the ad is shown. */
        private boolean mPrecache;
        private boolean mFromCache;
        private boolean mLoaded;

        AdaptorListener(String aZoneId, boolean aPrecache) {
            mZoneId = aZoneId;
            mPrecache = aPrecache;
        }

        @Override
        public void didLoad(String aNetworkName, boolean aIsInterstitial) {
            // an ad loads once: later page loads of the same ad are not told
            if (!mLoaded && mAdListener != null) {
                if (mPrecache) {
                    mAdListener.didPrecacheAd(mZoneId);
                } else {
                    mAdListener.didLoad(mZoneId, mFromCache);
                }
            }
            mLoaded = true;
        }

        @Override
        public void failedToLoad(String aNetworkName, boolean aIsInterstitial, String aCause) {
            LOG.logError(TAG, "{0} ad of zone {1} failed: {2}", aNetworkName, mZoneId, aCause);
            if (mPrecached == this) {
                mPrecached = null;
                mPrecachedView = null;
            }
            RentavikView.this.failedToLoad(mZoneId);
        }

        @Override
        public void adWasClicked(String aNetworkName, boolean aIsInterstitial) {
            if (mAdListener != null) {
                mAdListener.adNetworkWasClicked(aNetworkName);
            }
            TrackRequest request = new TrackRequest();
            request.getData().setPublisher(mState.getPublisherId());
            request.getData().setZone(mZoneId);
            request.getData().setId(mViewId);
            request.getData().setUserAgentInfo(new UserAgentInfo());
            mAdaptor.trackClick(AD_SERVER + "/track", request);
        }
    }
}
